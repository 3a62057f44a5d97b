/*
 * Robolectric tests that call profile, network, storage, scoring, cipher, text and layout helpers
 * directly and check what they return. setUp gets the server from Host.prepare and clears
 * UserDbSearch's static instance before each test.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.dsl_engine.DslEngine;
import com.dralatro.provider.UserDbSearch;
import com.dralatro.provider.mhc.info.BookClassInfo;
import com.dralatro.provider.mhc.info.UserBaseInfo;
import com.dralatro.provider.zsc.info.OldDbConstants;
import com.dralatro.receiver.NetworkReceiver;
import com.dralatro.receiver.NetworkReceiverHelper;
import com.dralatro.recitesquare.Layout.GridSpacingItemDecoration;
import com.dralatro.recitesquare.compare.MyTextComparer;
import com.dralatro.recitesquare.compare.SentenceSplitter;
import com.dralatro.utils.ResultUtil;
import com.dralatro.utils.StorageUtil;
import com.ta.utdid2.device.DeviceCipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.PersonalCentreProvider;
import standin.StandInServer;

/** The first commit's remaining public calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // The profile reader keeps the first context it is given, as in a process of its own.
        ReflectionHelpers.setStaticField(UserDbSearch.class, "instance", null);
    }

    @Test
    public void profileComesFromTheLegacyFilesOfAnOlderPersonalCentre() throws Exception {
        // installLegacy writes the signed-in user's profile in the older files' format before the
        // reader is made.
        PersonalCentreProvider.installLegacy(app, server.state.signedIn());
        UserDbSearch profile = UserDbSearch.getInstance(app);
        UserBaseInfo info = profile.getUserInfo();
        assertEquals(1001, info.uid);
        assertEquals("小明", info.realName);
        assertEquals("三年级", info.gradeStr);
        assertEquals("深圳市", info.cityStr);
        assertNotNull(profile.getUserIcon());
        // No log line may carry the user's real name.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("小明")));

        // A profile file that can't be read is no profile.
        File text = new File(OldDbConstants.USERINFOPATH + ".txt");
        // Deleting the text file and making a directory at its path leaves a profile that can't be
        // read; both steps must succeed.
        assertTrue(text.delete() && text.mkdir());
        assertNull(profile.getUserInfo());
    }

    @Test
    public void booksCoversAndTheClassTokenComeFromTheProvider() {
        UserDbSearch profile = UserDbSearch.getInstance(app);
        // Book 1 exists with its name and class, book 10 does not and gives null.
        BookClassInfo book = profile.getBookClassInfo(1);
        assertEquals("语文三年级上册", book.bookName);
        assertEquals("三年级二班", book.className);
        assertNull(profile.getBookClassInfo(10));
        assertNotNull(profile.getBookCoverFromDb(1));

        // Before any write the class token reads as an empty string, not null; a written token
        // then reads back.
        assertEquals("", UserDbSearch.getClassToken(app));
        UserDbSearch.writeClassToken(app, "class-7");
        assertEquals("class-7", UserDbSearch.getClassToken(app));
    }

    @Test
    public void networkReceiverReportsChangesUntilUnregistered() {
        List<Integer> states = new ArrayList<>();
        NetworkReceiverHelper helper = new NetworkReceiverHelper(app);
        // Each reported state goes into the list in order.
        helper.setOnNetworkListener(states::add);
        helper.register();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network made active, with no mobile network, must be reported as
        // NETWORK_WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        // Going offline then reports NETWORK_NONE; the list must hold just these two, in this
        // order.
        Host.offline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        assertEquals(Arrays.asList(NetworkReceiver.NETWORK_WIFI, NetworkReceiver.NETWORK_NONE), states);

        // After unregister a further broadcast adds nothing.
        helper.unregister();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();
        assertEquals(2, states.size());
    }

    @Test
    public void storageChecksMountAndFreeSpace() {
        // The host's pad: 1 000 000 free blocks of 4 KB, about 3.8 GB.
        assertTrue(StorageUtil.checkSDCard(1024));
        // The free space is 4 096 000 000 bytes, 3906 MiB: above 1024 and below 8000.
        assertFalse(StorageUtil.checkSDCard(8000));
        // Unmounted storage fails even a request for 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(StorageUtil.checkSDCard(1));
    }

    @Test
    public void resultUtilReadsTheEngineResult() throws Exception {
        // The engine is made only to build error results through getErrorEncord.
        DslEngine engine = new DslEngine(app, "sentEval", false, 0, 0);
        // An error result with id 0 reads back its id and message, and its overall score reads as
        // 0.
        JSONObject zero = engine.getErrorEncord(0, "录音时间太短！");
        assertEquals(0, ResultUtil.getErrId(zero));
        assertEquals("录音时间太短！", ResultUtil.getError(zero));
        assertEquals(0, ResultUtil.getOverAll(zero));
        // A scored result: overall, integrity and pron sit in result, fluency's overall one level
        // deeper, and details is the word array.
        JSONObject scored = new JSONObject("{\"errId\":0,\"result\":{\"overall\":88,\"integrity\":90,\"pron\":80,"
                + "\"fluency\":{\"overall\":75},\"details\":[{\"char\":\"I\",\"score\":88}]}}");
        assertEquals(88, ResultUtil.getOverAll(scored));
        assertEquals(90, ResultUtil.getIntegrity(scored));
        assertEquals(80, ResultUtil.getPron(scored));
        assertEquals(75, ResultUtil.getFluency(scored));
        assertEquals(1, ResultUtil.getWordsDetail(scored).length());
        // A non-zero error id passes through unchanged.
        assertEquals(40001, ResultUtil.getErrId(engine.getErrorEncord(40001, "no audio")));
    }

    @Test
    public void deviceCipherRoundTripsWithItsKeyOnly() {
        // encrypt gives text other than the input, and both decrypt and decryptBytes on its
        // Base64-decoded bytes bring it back; StringCipher with another key gives null.
        DeviceCipher cipher = new DeviceCipher();
        String sealed = cipher.encrypt("设备 1001");
        assertNotEquals("设备 1001", sealed);
        assertEquals("设备 1001", cipher.decrypt(sealed));
        assertEquals("设备 1001", cipher.decryptBytes(android.util.Base64.decode(sealed, android.util.Base64.NO_WRAP)));
        assertNull(com.ta.utdid2.common.util.StringCipher.decrypt("another key", sealed));
    }

    @Test
    public void comparerListsTheMissedAndAddedCharactersEvenAtTheEnd() throws Exception {
        // Comparing a five-character text with its first four gives one entry per character of the
        // first; the last entry, for the dropped character, has dp_type 1.
        JSONArray diff = MyTextComparer.compareJSONArray("床前明月光", "床前明月");
        assertEquals(5, diff.length());
        assertEquals(1, diff.getJSONObject(4).getInt("dp_type"));
        assertEquals("光", diff.getJSONObject(4).getString("chn_char"));
        // The static mSameWordsPercent is left at 80 by the call: 4 of 5 characters match.
        assertEquals(80, (int) MyTextComparer.mSameWordsPercent);
        // compare reports the one difference.
        assertEquals(1, MyTextComparer.compare("床前明月光", "床前明月").getDifferenceList().size());
    }

    @Test
    public void sentencesSplitOnChineseAndEnglishPunctuation() {
        // Chinese and English full stops and question marks end sentences; the marks and the space
        // before ok are dropped.
        assertEquals(Arrays.asList("你好吗", "我很好", "Fine", "ok"),
                SentenceSplitter.splitSentences("你好吗？我很好。Fine. ok"));
        // A null text gives an empty list rather than an exception.
        assertTrue(SentenceSplitter.splitSentences(null).isEmpty());
    }

    @Test
    public void gridSpacingWithAndWithoutEdges() {
        // Three columns of six blank items, laid out at exactly 600 by 600 so positions 1 and 3
        // have views.
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new GridLayoutManager(app, 3));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(app)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 6;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        // Position 1 is the middle of the first row, position 3 the start of the second.
        View second = list.getLayoutManager().findViewByPosition(1);
        View fourth = list.getLayoutManager().findViewByPosition(3);
        Rect rect = new Rect();
        GridSpacingItemDecoration edges = new GridSpacingItemDecoration(3, 30, 20, true);
        edges.getItemOffsets(rect, second, list, new RecyclerView.State());
        // With edges the middle item of the first row gets 20 on every side.
        assertEquals(new Rect(20, 20, 20, 20), rect);
        rect.setEmpty();
        GridSpacingItemDecoration inner = new GridSpacingItemDecoration(3, 30, 20, false);
        inner.getItemOffsets(rect, second, list, new RecyclerView.State());
        // Without edges the same item gets -16 left and 10 right, and nothing above or below.
        assertEquals(new Rect(-16, 0, 10, 0), rect);
        rect.setEmpty();
        inner.getItemOffsets(rect, fourth, list, new RecyclerView.State());
        // The second row's first item gets 20 above and 20 right, none left.
        assertEquals(new Rect(0, 20, 20, 0), rect);
    }
}
