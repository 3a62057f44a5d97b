/*
 * Robolectric tests of the works square, a poem's page and a child's page, each reached by
 * dispatching an action through IDManager.INSTANCE. setUp gets the server from Host.prepare. Tests
 * steer its replies through its state, failOnce and failing lists, and check which requests
 * arrived through its log and count. dispatch asserts which screen the action started and builds
 * it without creating it, so a test can drive the lifecycle itself. open sets the screen up, and
 * then Host.settle lets its requests finish. row lays a list out so its holders exist, and rebind,
 * picture and rowOf check how a reused row binds its images.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.recitesquare.Activity.PlayActivityPlus;
import com.dralatro.recitesquare.Activity.ReadActivity;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.Work;
import com.dralatro.recitesquare.module.adapter.PersonalProductAdapter;
import com.dralatro.recitesquare.module.adapter.ProductRankAdapter;
import com.dralatro.recitesquare.module.adapter.RecommendAdapter;
import com.dralatro.recitesquare.module.adapter.SelectedAdapter;
import com.dralatro.recitesquare.module.controller.activity.PersonalActivity;
import com.dralatro.recitesquare.module.data.PoetryRanking;
import com.dralatro.recitesquare.module.data.Resource;
import com.google.gson.Gson;
import com.google.android.material.appbar.AppBarLayout;
import com.dralatro.recitesquare.module.controller.activity.PoetryActivity;
import com.dralatro.recitesquare.module.controller.activity.SquareActivity;
import com.dralatro.recitesquare.module.widget.BackView;
import com.dralatro.recitesquare.util.PrettyLoadingView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

/** The works square, a poem's page and a child's page, each opened through IDManager. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Set in every setUp from Host.prepare; tests edit its state and failure lists before opening
     * a screen and read its log afterwards.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /** Dispatches the action and gets the screen it starts, not yet created. */
    private <T extends Activity> ActivityController<T> dispatch(Class<T> type, String action, String key, String value) {
        Bundle bundle = new Bundle();
        // With a null key the bundle goes out empty, as the square's action needs no argument.
        if (key != null) bundle.putString(key, value);
        IDManager.INSTANCE.dispatch(app, action, bundle);
        // getNextStartedActivity takes the intent off the recorded queue, so each dispatch checks
        // only the screen it started itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Not yet created, so callers choose how far through the lifecycle it goes.
        return Robolectric.buildActivity(type, intent);
    }

    /** Dispatches the action and opens the screen it starts. */
    private <T extends Activity> T open(Class<T> type, String action, String key, String value) {
        // setup runs create, start, resume and visible; settle then lets the screen's requests
        // finish.
        T activity = dispatch(type, action, key, value).setup().get();
        Host.settle();
        return activity;
    }

    private static int count(Activity activity, int id) {
        // Assumes the view is a RecyclerView with an adapter; it counts items, not laid-out rows.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    private View row(RecyclerView list, int position) {
        // Holders exist only after a measure and layout; without them
        // findViewHolderForAdapterPosition returns null. measure(0, 0) passes unspecified specs,
        // and the 1280 by 2000 layout holds the rows the tests read.
        list.measure(0, 0);
        list.layout(0, 0, 1280, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's own loading view, drawn over the rest (the lists have theirs). */
    private static PrettyLoadingView screenLoading(Activity activity) {
        // The content frame's first child is the layout root, and its last child is taken as the
        // loading view; a change in the layout's child order breaks this cast.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (PrettyLoadingView) root.getChildAt(root.getChildCount() - 1);
    }


    @Test
    public void squarePagesTheWorksUntilThereAreNoMore() {
        SquareActivity square = open(SquareActivity.class, "ACTION_SQUARE", null, null);
        assertEquals("作品广场", ((BackView) square.findViewById(R.id.view_back)).getTitle());
        // The first page holds six works.
        assertEquals(6, count(square, R.id.rcv_square));

        SmartRefreshLayout refresh = square.findViewById(R.id.refresh_layout);
        // A page that fails to come is asked for again by the next load-more.
        server.failOnce.add("/api/works/recommend");
        refresh.autoLoadMore(0);
        Host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refresh.autoLoadMore(0);
        Host.settle();
        // Exactly two requests for page=1: the failed one and its retry, so a failure does not
        // move the page on.
        assertEquals(2, server.log.stream().filter(l -> l.startsWith("GET /api/works/recommend?") && l.contains("page=1")).count());
        assertEquals("没有更多数据", ShadowToast.getTextOfLatestToast());
        // Nine more load-mores follow; the server is never asked for page=10, and the latest toast
        // shows the other message.
        for (int page = 2; page <= 10; page++) {
            // The footer closes before it can load again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            refresh.autoLoadMore(0);
            Host.settle();
        }
        assertEquals("已加载全部内容～", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.log.stream().filter(l -> l.contains("page=10")).count());

        RecyclerView grid = square.findViewById(R.id.rcv_square);
        // The first row's avatar opens the personal page, its ARG_UID in the intent's URI query
        // being one of 1001, 1002 or 1003.
        row(grid, 0).findViewById(R.id.iv_avatar).performClick();
        Intent personal = shadowOf(square).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), personal.getComponent().getClassName());
        assertTrue(personal.getData().getQueryParameter("ARG_UID").matches("100[1-3]"));

        // The newest work first: 登鹳雀楼 (poem 3); its recite screen asks for that poem.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        // With the clock a second on, the row's own click opens the recite screen with the poem as
        // a serializable resource extra.
        row(grid, 0).performClick();
        Intent read = shadowOf(square).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        MResource resource = (MResource) read.getSerializableExtra("resource");
        assertEquals(3, resource.getId());
        assertEquals("登鹳雀楼", resource.getTitle());

        // The back frame finishes the screen.
        square.findViewById(R.id.fl_back).performClick();
        assertTrue(square.isFinishing());
    }

    @Test
    public void squareShowsEachWorkOnceAfterAReturnOrARefresh() {
        // Kept as a controller so the test can take the screen through stop and restart itself.
        ActivityController<SquareActivity> square = dispatch(SquareActivity.class, "ACTION_SQUARE", null, null).setup();
        Host.settle();
        // Back from a work.
        square.pause().stop().restart().start().resume();
        // After the return the list still has six works, not twelve.
        Host.settle();
        assertEquals(6, count(square.get(), R.id.rcv_square));
        ((SmartRefreshLayout) square.get().findViewById(R.id.refresh_layout)).autoRefresh(0);
        Host.settle();
        assertEquals(6, count(square.get(), R.id.rcv_square));
        // No request in the whole test, opening included, asked for page=1.
        assertEquals(0, server.log.stream().filter(l -> l.contains("page=1")).count());
    }

    /** Binds row 0 into a holder, waits for its pictures, then binds it again after change. */
    private View rebind(RecyclerView.Adapter adapter, Runnable change, int... pictures) {
        // The holder is created against a throwaway FrameLayout parent, with view type 0.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);
        // Waits until each listed picture shows a loaded image, so a late load cannot land after
        // the second bind and hide the defaults.
        Host.settle(() -> Arrays.stream(pictures).allMatch(id -> picture(holder.itemView, id) == -1));
        change.run();
        // Binding the same holder again is how the test reuses the row.
        adapter.bindViewHolder(holder, 0);
        return holder.itemView;
    }

    /** The drawable resource a picture shows: -1 for a loaded image, 0 for none. */
    private static int picture(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** One row of the given type, from the server's JSON. */
    private static <T> ArrayList<T> rowOf(Class<T> type, String json) {
        // Gson reads one object; wrapping it in an ArrayList lets adapters add to it or clear it,
        // which the fixed-size Arrays.asList list would refuse.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, type)));
    }

    @Test
    public void rowsWithoutPicturesShowTheDefaultsWhenReused() {
        // Named in full to tell it from the imported Data.Work used by the play screen.
        Class<com.dralatro.recitesquare.module.data.Work> workType = com.dralatro.recitesquare.module.data.Work.class;
        // The shared start of one work's JSON, left open so the pictured and bare versions add
        // their own picture fields.
        String work = "{\"realname\":\"小红\",\"resource_title\":\"静夜思\",\"created_at\":\"\",\"rating\":\"5\",";
        // The avatar is a full URL on the server, the cover a relative path.
        String pictured = work + "\"avatar\":\"" + server.url + "/res/avatar/1002.png\",\"resource_cover\":\"covers/1_s.png\"}";
        String bare = work + "\"avatar\":\"\",\"resource_cover\":\"\"}";

        SelectedAdapter selected = new SelectedAdapter(app);
        // Each adapter first binds the pictured row, then the bare one into the same holder; the
        // reused row must show the default drawables, not the old images.
        selected.notify(rowOf(workType, pictured));
        View row = rebind(selected, () -> {
            selected.clear();
            selected.notify(rowOf(workType, bare));
        }, R.id.iv_avatar, R.id.iv_cover);
        assertEquals(R.drawable.ic_dralatro_avatar, picture(row, R.id.iv_avatar));
        assertEquals(R.drawable.text_icon_default, picture(row, R.id.iv_cover));

        PersonalProductAdapter product = new PersonalProductAdapter(app);
        product.notify(rowOf(workType, pictured));
        row = rebind(product, () -> product.notify(rowOf(workType, bare)), R.id.iv_cover);
        assertEquals(R.drawable.text_icon_default, picture(row, R.id.iv_cover));

        ProductRankAdapter rank = new ProductRankAdapter(app);
        // Ranking rows reuse the work JSON, parsed as PoetryRanking, with the string 1 as notify's
        // second argument.
        rank.notify(rowOf(PoetryRanking.class, pictured), "1");
        row = rebind(rank, () -> rank.notify(rowOf(PoetryRanking.class, bare), "1"), R.id.iv_avatar);
        assertEquals(R.drawable.ic_dralatro_avatar, picture(row, R.id.iv_avatar));

        // A poem's JSON, left open for cover_s: a relative path first, then empty.
        String poem = "{\"title\":\"静夜思\",\"content\":\"\",\"cover_s\":";
        RecommendAdapter recommend = new RecommendAdapter(app);
        recommend.notify(rowOf(Resource.class, poem + "\"covers/1_s.png\"}"));
        row = rebind(recommend, () -> recommend.notify(rowOf(Resource.class, poem + "\"\"}")), R.id.iv_cover);
        assertEquals(R.drawable.text_icon_default, picture(row, R.id.iv_cover));
    }

    @Test
    public void emptySquareSaysSo() {
        // With no works on the server the first page is empty.
        server.state.works.clear();
        SquareActivity square = open(SquareActivity.class, "ACTION_SQUARE", null, null);
        assertEquals("暂无数据", ((TextView) square.findViewById(R.id.tv_empty)).getText().toString());
    }

    @Test
    public void poemPageShowsThePoemAndItsRankings() {
        PoetryActivity poem = open(PoetryActivity.class, "ACTION_POETRY", "ARG_POETRY_ID", "1");
        assertEquals("静夜思", ((TextView) poem.findViewById(R.id.tv_name2)).getText().toString());
        // The content is shown inside corner brackets, with its two lines split by a newline.
        assertEquals("「床前明月光，疑是地上霜。\n举头望明月，低头思故乡。」",
                ((TextView) poem.findViewById(R.id.tv_content)).getText().toString());
        RecyclerView week = poem.findViewById(R.id.rcv_rank);
        assertEquals(3, week.getAdapter().getItemCount());
        View first = row(week, 0);
        assertEquals("小红", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.tv_rank)).getText().toString());
        // The year ranking is asked for exactly once while the page opens.
        assertEquals(1, server.count("GET /api/resource/ranking/year?"));

        first.findViewById(R.id.iv_avatar).performClick();
        // The first row's avatar opens the personal page with ARG_UID 1002.
        assertEquals("1002", shadowOf(poem).getNextStartedActivity().getData().getQueryParameter("ARG_UID"));

        ((AppBarLayout) poem.findViewById(R.id.appBarLayout)).setExpanded(false, false);
        // Collapsing the app bar without animation shows the toolbar and hides the top content.
        Host.settle();
        assertEquals(View.VISIBLE, poem.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.INVISIBLE, poem.findViewById(R.id.cl_top_content).getVisibility());

        // Offline, the recite button shows the net_error2 toast.
        Host.offline();
        poem.findViewById(R.id.btn_recite).performClick();
        assertEquals(app.getString(R.string.net_error2), ShadowToast.getTextOfLatestToast());
        poem.findViewById(R.id.fl_back1).performClick();
        assertTrue(poem.isFinishing());
    }

    @Test
    public void poemWithoutWorksHasEmptyRankingsAndFailureOffersRetry() {
        // Poem 7 has no works, so its rankings show the empty text.
        PoetryActivity poem = open(PoetryActivity.class, "ACTION_POETRY", "ARG_POETRY_ID", "7");
        assertEquals("暂无数据", ((TextView) poem.findViewById(R.id.tv_empty)).getText().toString());

        // Listing /api/ makes the page's API requests fail until the list is cleared.
        server.failing.add("/api/");
        poem = open(PoetryActivity.class, "ACTION_POETRY", "ARG_POETRY_ID", "1");
        PrettyLoadingView loading = screenLoading(poem);
        // The screen's own loading view shows its network-error animation, with a retry button.
        assertEquals(View.VISIBLE, loading.findViewById(R.id.anim_network_error).getVisibility());
        server.failing.clear();
        // The clock moves a second on before the retry click, as before the recite-screen click in
        // the square test.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
        loading.findViewById(R.id.btn_retry).performClick();
        Host.settle();
        assertEquals("静夜思", ((TextView) poem.findViewById(R.id.tv_name2)).getText().toString());
        // Retry reloads the poem and shows the content.
        assertEquals(View.VISIBLE, poem.findViewById(R.id.cl_content).getVisibility());
    }

    @Test
    public void rankingsThatComeBeforeTheirTabsStillShowEmpty() {
        // Signed in already, the replies come while the page is not yet laid out: its tabs have no views.
        Host.signIn();
        ActivityController<PoetryActivity> poem =
                dispatch(PoetryActivity.class, "ACTION_POETRY", "ARG_POETRY_ID", "7").create().start();
        Host.settle();
        // Only now is the page resumed and made visible, and settled again.
        poem.resume().visible();
        Host.settle();
        assertEquals("暂无数据", ((TextView) poem.get().findViewById(R.id.tv_empty)).getText().toString());
        // The replies still reach the empty text, hide the loading view and wire the recite
        // button.
        assertEquals(View.GONE, screenLoading(poem.get()).getVisibility());
        assertTrue(poem.get().findViewById(R.id.btn_recite).hasOnClickListeners());
    }

    @Test
    public void childPageFollowsAndUnfollows() {
        PersonalActivity page = open(PersonalActivity.class, "ACTION_RECITE_PERSONAL", "ARG_UID", "1002");
        assertEquals("小红", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("北京市-北京市", ((TextView) page.findViewById(R.id.tv_local)).getText().toString());
        // The fan count is shown after two spaces.
        assertEquals("粉丝  2", ((TextView) page.findViewById(R.id.tv_fan)).getText().toString());
        assertEquals(3, count(page, R.id.rcv_product));
        // A work row opens PlayActivityPlus with the work as a serializable Data.Work extra
        // carrying its uid.
        row(page.findViewById(R.id.rcv_product), 0).performClick();
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals(PlayActivityPlus.class.getName(), play.getComponent().getClassName());
        assertEquals(1002, (int) ((Work) play.getSerializableExtra("work")).getUid());
        View subscribe = page.findViewById(R.id.btn_subscribe);
        // Subscribe starts selected, so the first click unfollows.
        assertTrue(subscribe.isSelected());

        // The two subscribe buttons stay in step: an unfollow through the first and a follow
        // through the second each post once and toggle both.
        subscribe.performClick();
        Host.settle();
        assertEquals(false, subscribe.isSelected());
        assertEquals(false, page.findViewById(R.id.btn_subscribe2).isSelected());
        page.findViewById(R.id.btn_subscribe2).performClick();
        Host.settle();
        assertTrue(subscribe.isSelected());
        assertEquals(View.GONE, page.findViewById(R.id.view_follow_loading).getVisibility());
        assertEquals(1, server.count("POST /api/unfollow"));
        assertEquals(1, server.count("POST /api/follow"));

        // Offline, a click shows the net_error2 toast and leaves the second follow loading view
        // hidden.
        Host.offline();
        subscribe.performClick();
        assertEquals(app.getString(R.string.net_error2), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, page.findViewById(R.id.view_follow_loading2).getVisibility());
    }

    @Test
    public void ownPageHidesSubscribeAndEmptyPageSaysSo() {
        // On the page of uid 1001, the user's own page, subscribe is invisible.
        PersonalActivity own = open(PersonalActivity.class, "ACTION_RECITE_PERSONAL", "ARG_UID", "1001");
        assertEquals(View.INVISIBLE, own.findViewById(R.id.btn_subscribe).getVisibility());

        // With uid 1003's works removed, that page shows the no-works text.
        server.state.works.removeIf(work -> work.uid == 1003);
        PersonalActivity empty = open(PersonalActivity.class, "ACTION_RECITE_PERSONAL", "ARG_UID", "1003");
        assertEquals("暂无作品上传", ((TextView) empty.findViewById(R.id.tv_empty)).getText().toString());
    }
}
