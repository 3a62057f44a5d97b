/*
 * Drives the app's usage logging against the local server from Host.prepare, then reads back what
 * that server's log service received. Each test either runs an activity or calls AliYunLogManager
 * directly, and lets background work settle. It then checks module-topic entries, the connection
 * store inside the AliyunLog queue, broadcasts to the host app, or what PushProvider recorded.
 * setUp runs Host.prepare before PushProvider.install, and every test uses the server and
 * application fields it sets.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dralatro.aliyunlogsdk.sdk.AliyunLog;
import com.dralatro.aliyunlogsdk.sdk.CountlyStore;
import com.dralatro.recitesquare.Activity.PlayActivityPlus;
import com.dralatro.recitesquare.module.controller.activity.MainActivity;
import com.dralatro.recitesquare.util.AliLogBean;
import com.dralatro.recitesquare.util.AliLogUtil;
import com.dralatro.recitesquare.util.AliYunLogManager;
import com.dralatro.recitesquare.util.Personal;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.PersonalCentreProvider;
import standin.PushProvider;
import standin.StandInServer;

/** Usage logging, module exit, the location cache and the week-rank push. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        PushProvider.install();
    }

    /**
     * Keeps only entries whose __topic__ is "module", in the order the server received them, so
     * the counts below are not thrown off by entries of any other topic.
     */
    private List<Map<String, Object>> moduleLogs() {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (Map<String, Object> log : server.logService.logs) if ("module".equals(log.get("__topic__"))) logs.add(log);
        return logs;
    }

    /**
     * Log fields arrive as JSON text, so one is parsed to read its members; a field that is not a
     * String fails the cast.
     */
    private static JSONObject field(Map<String, Object> log, String name) throws Exception {
        return new JSONObject((String) log.get(name));
    }

    @Test
    public void pushedPlayScreenLogsItsUseAndTellsTheHostAppOnExit() throws Exception {
        // The work travels as JSON in the deep link's "product" parameter, and its audio_href
        // points at the server so the download is answered locally.
        String work = "{\"work_id\":1,\"resource_id\":1,\"uid\":1002,\"platform\":\"pad\","
                + "\"audio_href\":\"" + server.url + "/res/works/1.mp3\"}";
        Intent push = new Intent(app, PlayActivityPlus.class).putExtra("sl_record_id", 77L)
                .setData(Uri.parse("recitesquare://play").buildUpon().appendQueryParameter("product", work).build());
        ActivityController<PlayActivityPlus> play = Robolectric.buildActivity(PlayActivityPlus.class, push).setup();
        Host.settle();
        // The module entry is expected only once the screen is destroyed, so settling waits for
        // exactly one entry.
        play.pause().stop().destroy();
        Host.settle(() -> moduleLogs().size() == 1);

        List<Map<String, Object>> logs = moduleLogs();
        assertEquals(1, logs.size());
        assertEquals("recitesquare", logs.get(0).get("__store__"));
        JSONObject data = field(logs.get(0), "data");
        assertEquals(3, data.getInt("module"));
        // Duration is positive because time passes between setup and destroy.
        assertTrue(data.getLong("duration") > 0);
        assertEquals(1001, field(logs.get(0), "user").getInt("id"));

        // get() throws if no exit broadcast was sent, which fails the test.
        Intent exit = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AliLogUtil.ACTION_MODULE_EXIT.equals(i.getAction())).findFirst().get();
        assertEquals(77L, exit.getLongExtra("sl_record_id", 0));
        assertEquals(data.getLong("startTime"), exit.getLongExtra("startTime", 0));
        // The defaults differ on purpose: with both extras missing the check is 0 >= 1, which is
        // false.
        assertTrue(exit.getLongExtra("exitTime", 0) >= exit.getLongExtra("startTime", 1));
    }

    @Test
    public void serverErrorsAreRetriedAndRevokedCredentialsRenewed() throws InterruptedException {
        // The server answers the first two uploads with 500.
        server.logService.failures.addAll(Arrays.asList(500, 500));
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        // A use logged while the first is being retried goes out after it.
        while (server.count("POST /logstores/recitesquare/shards/lb") == 0) Thread.sleep(5);
        // Polling until the first POST shows the second use is logged while the first is still
        // being retried.
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        Host.settle(() -> moduleLogs().size() == 2);
        assertEquals(2, moduleLogs().size());
        // Two failed attempts and one success for the first use, plus one upload for the second,
        // give 4; the single credential fetch shows that 500s do not renew credentials.
        assertEquals(4, server.count("POST /logstores/recitesquare/shards/lb"));
        assertEquals(1, server.count("GET /log/logStsAuth"));

        // With the credentials revoked, the next upload must fetch new ones, so the fetch count
        // rises to 2.
        server.logService.revokeCredentials();
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        Host.settle(() -> moduleLogs().size() == 3);
        assertEquals(3, moduleLogs().size());
        assertEquals(2, server.count("GET /log/logStsAuth"));
    }

    @Test
    public void entriesThatAreNoEventsDoNotCostTheBatch() throws Exception {
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        Host.settle(() -> moduleLogs().size() == 1);
        // The queue is a private field of the AliyunLog singleton, reached by reflection; renaming
        // connectionQueue_ breaks this test.
        Object queue = ReflectionHelpers.getField(AliyunLog.sharedInstance(), "connectionQueue_");
        CountlyStore store = ReflectionHelpers.callInstanceMethod(queue, "getCountlyStore");
        // A raw crash entry with an empty app_key, which is not a module event; the final assert
        // expects the store empty after the next use has gone out.
        store.addConnection("app_key=&timestamp=1&hour=1&dow=1&crash={}");
        // A child without a birth year is logged as age 0.
        PersonalCentreProvider.child.birth = new int[]{0, 0, 0};
        // Reloads the user info so the changed birth reaches the user field of the next log.
        Personal.INSTANCE.updateUserInfo();
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        Host.settle(() -> moduleLogs().size() == 2);
        assertEquals(2, moduleLogs().size());
        assertEquals(0, field(moduleLogs().get(1), "user").getInt("age"));
        assertEquals(0, store.connections().length);
    }

    @Test
    public void sessionsFollowTheScreens() {
        // setup() takes MainActivity through create, start and resume, which must open a session
        // with a start time above 0.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Object queue = ReflectionHelpers.getField(AliyunLog.sharedInstance(), "connectionQueue_");
        Object session = ReflectionHelpers.callInstanceMethod(queue, "getSession");
        int started = ReflectionHelpers.getField(session, "startTime");
        assertTrue(started > 0);
        // Offline, the session's end waits in the store to be sent.
        Host.offline();
        main.pause().stop();
        // Stopping the screen sets the session's end, which is read back by reflection as an int.
        int ended = ReflectionHelpers.getField(session, "endTime");
        assertTrue(ended >= started);
        CountlyStore store = ReflectionHelpers.callInstanceMethod(queue, "getCountlyStore");
        // The end must sit in the store as a connection containing "endTime":<ended>, since the
        // server cannot be reached.
        assertTrue(Arrays.stream(store.connections()).anyMatch(c -> c.contains("\"endTime\":" + ended)));
    }

    @Test
    public void theLastLocationOutlivesTheProcessAndGoesWithTheNextEvent() throws Exception {
        AliLogBean.LocationBean location = new AliLogBean.LocationBean();
        location.setProvince("浙江省");
        location.setCity("宁波市");
        // Stores the location; the reflective reset below clears only the in-memory copy.
        AliYunLogManager.INSTANCE.setLocationObject(app, location);
        // A new process holds no location in memory.
        ReflectionHelpers.setField(AliYunLogManager.INSTANCE, "mLocationBean", new AliLogBean.LocationBean());
        // The next log must take the city from the stored copy.
        AliYunLogManager.INSTANCE.log(app, System.currentTimeMillis() - 5000);
        Host.settle(() -> moduleLogs().size() == 1);
        assertEquals("宁波市", field(moduleLogs().get(0), "location").getString("city"));
    }

    @Test
    public void weekRankIsPushedToTheHostApp() {
        List<Uri> changes = new ArrayList<>();
        // Records each change notification on the month URI, delivered on the main looper.
        app.getContentResolver().registerContentObserver(Uri.parse("content://com.dralatro.recitesquare.provider/month"),
                false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        // The host app asks before the child has opened the app: there is no token yet.
        Personal.INSTANCE.setAccessToken("");
        Bundle extras = new Bundle();
        extras.putInt("gradeId", 4);
        Uri provider = Uri.parse("content://com.dralatro.recitesquare.provider");
        // The host app asks through the provider's "month" call, with the grade in the extras.
        app.getContentResolver().call(provider, "month", null, extras);
        Host.settle(() -> PushProvider.pushed.size() == 1);
        // Signed in first (no token yet), then the week's fourth-grade works: 小红's work 1.
        assertEquals(1, server.count("POST /passport/oauth2/token"));
        // The grade from the extras must be sent as the gradeId query parameter.
        assertTrue(server.log.stream().anyMatch(l -> l.startsWith("GET /api/works/fast/week?") && l.contains("gradeId=4")));
        assertEquals(1, PushProvider.pushed.size());
        // Gson reads JSON numbers into a Map as Double, so work_id is compared with 1.0.
        assertEquals(1, new Gson().fromJson(PushProvider.pushed.get(0).getAsString("content"), Map.class)
                .get("work_id").equals(1.0) ? 1 : 0);
        assertEquals(1, changes.size());

        // Offline, a second call must still add a push, bringing the count to 2.
        Host.offline();
        app.getContentResolver().call(provider, "month", null, extras);
        Host.settle();
        assertEquals(2, PushProvider.pushed.size());
    }
}
