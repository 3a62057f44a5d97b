/*
 * Holds the settings and session state for sending analytics requests: server URL, store, device
 * id, session, SSL context and two single-thread executors. Most record methods build a request
 * string, add it to the CountlyStore and call tick(). When Wi-Fi or mobile data is connected and
 * the store holds requests, tick() submits a DralatroRequestTastRunable on executor_.
 * tickImmediately skips the store and runs ConnectionProcessorImmediately on its own executor.
 * Context and store must be set before most calls, which checkInternalState enforces. setServerURL
 * builds the pinned SSLContext, so it must run after the pinned certificates are configured.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class ConnectionQueue {
    /**
     * Stays -1 until saveSessionEnd records an end time.
     */
    private long preSessionEnd = -1L;
    private String sessionId;
    /**
     * A value of 0 counts as no in-memory session in saveSessionEnd.
     */
    private long session_time;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSession_time(long session_time) {
        this.session_time = session_time;
    }

    public long getSession_time() {
        return session_time;
    }

    public void setPreSessionEnd(long preSessionEnd) {
        this.preSessionEnd = preSessionEnd;
    }

    public long getPreSessionEnd() {
        return preSessionEnd;
    }

    /**
     * Persists sessionEnd together with a session start and id. The in-memory session is used when
     * both its start time and id are set; otherwise the stored record "start|end|sessionId" is
     * reused with its end replaced. For example, "1000|2000|abc" plus sessionEnd 3000 saves start
     * 1000, end 3000, id abc. A record with fewer than three parts, or a non-numeric time, throws.
     */
    public void saveSessionEnd(long sessionEnd) {
        this.preSessionEnd = sessionEnd;
        // The in-memory session wins over the stored record whenever both its start and its id are
        // present.
        if (this.session_time != 0 && !TextUtils.isEmpty(sessionId)) {
            getCountlyStore().saveSessionEnd(this.session_time, sessionEnd, sessionId);
        } else {
            String session = getSessionEnd();
            if (TextUtils.isEmpty(session)) {
                return;
            }
            String[] parts = session.split("\\|");
            long startMills = Long.valueOf(parts[0]);
            long endMills = Long.valueOf(parts[1]);
            String storedSessionId = parts[2];
            // A stored record with start 0 or an empty id is left unchanged, although
            // preSessionEnd has already been updated above.
            if (startMills == 0 || TextUtils.isEmpty(storedSessionId)) {
                return;
            }
            getCountlyStore().saveSessionEnd(startMills, sessionEnd, storedSessionId);
        }
    }

    public void clearSessionEnd() {
        getCountlyStore().clearSessionEnd();
    }

    public String getSessionEnd() {
        return getCountlyStore().getSessionEnd();
    }

    /**
     * Copied into the "app_key" field of every request string built below.
     */
    private String appKey_;

    private Context context_;
    private String serverURL_;
    private CountlyStore store_;
    private DeviceId deviceId_;
    private Session session_;
    private SSLContext sslContext_;
    private String ip_;
    private String project_;

    public String getIp_() {
        return ip_;
    }

    public void setIp_(String ip_) {
        this.ip_ = ip_;
    }

    public String getProject_() {
        return project_;
    }

    public void setProject_(String project_) {
        this.project_ = project_;
    }

    // In order to use a single thread for network requests, we use an executor service
    private ExecutorService executor_;

    /**
     * Only the most recent sender task is kept; each tick replaces it.
     */
    private Future<?> connectionProcessorFuture_;

    /**
     * A separate executor, so immediate sends never wait behind tasks queued for stored requests.
     */
    private ExecutorService executorRealtime;

    Session getSession() {
        return session_;
    }

    void setSession(final Session session) {
        session_ = session;
    }

    String getAppKey() {
        return appKey_;
    }

    void setAppKey(final String appKey) {
        appKey_ = appKey;
    }

    Context getContext() {
        return context_;
    }

    void setContext(final Context context) {
        context_ = context;
    }

    String getServerURL() {
        return serverURL_;
    }

    void setServerURL(final String serverURL) {
        serverURL_ = serverURL;

        // Set up for SSL Pinning Here!
        if (AliyunLog.publicKeyPinCertificates == null) {
            sslContext_ = null;
        } else {
            try {
                final TrustManager trustManager = new CertificateTrustManager(AliyunLog.publicKeyPinCertificates);
                final TrustManager[] trustManagers = new TrustManager[]{trustManager};
                sslContext_ = SSLContext.getInstance("TLS");
                sslContext_.init(null, trustManagers, null);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }

    CountlyStore getCountlyStore() {
        return store_;
    }

    void setCountlyStore(final CountlyStore countlyStore) {
        store_ = countlyStore;
    }

    DeviceId getDeviceId() {
        return deviceId_;
    }

    public void setDeviceId(final DeviceId deviceId) {
        deviceId_ = deviceId;
    }

    /**
     * Only context and store are checked; session_, appKey_ and deviceId_ may still be null.
     */
    void checkInternalState() {
        if (context_ == null) {
            throw new IllegalStateException("context has not been set");
        }

        if (store_ == null) {
            throw new IllegalStateException("countly store has not been set");
        }
    }

    // ----------------------
    // Session related
    // ----------------------

    void beginSession() {
        checkInternalState();

        // The id is the current timestamp string followed by the device id, so timestamp 100 and
        // device "d1" give "100d1". The start time is stored in seconds. session_ must already be
        // set.
        session_.sessionId = AliyunLog.currentTimestamp() + session_.deviceId;
        session_.startTime = (int) (System.currentTimeMillis() / 1000);
    }

    public void tokenSession(final String token, final AliyunLog.CountlyMessagingMode mode) {
        checkInternalState();

        // test_mode is 2 for TEST messaging mode and 0 for any other mode.
        final String data = "app_key=" + appKey_ + "&" +
                "timestamp=" + AliyunLog.currentTimestamp() + "&" +
                "hour=" + AliyunLog.currentHour() + "&" +
                "dow=" + AliyunLog.currentDayOfWeek() + "&" +
                "token_session=1" + "&" +
                "android_token=" + token + "&" +
                "test_mode=" + (mode == AliyunLog.CountlyMessagingMode.TEST ? "2" : "0") + "&" +
                "locale=" + DeviceInfo.getLocale();

        // Each call creates its own scheduled executor, shut down once its one task has run. The
        // request is stored and a send is attempted 10 seconds later.
        ScheduledExecutorService tokenExecutor = Executors.newSingleThreadScheduledExecutor();
        tokenExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                store_.addConnection(data);
                tick();
            }

        }, 10, TimeUnit.SECONDS);
        tokenExecutor.shutdown();
    }

    /**
     * Has no body; periodic updates store and send nothing.
     */
    void updateSession(final int duration) {
    }

    void endSession(final int duration) {
        checkInternalState();
        this.session_.endTime = (int) (System.currentTimeMillis() / 1000);
        this.session_.duration = this.session_.endTime - (this.session_.startTime);

        // The whole session JSON is stored as the request, not a key=value string like the other
        // requests.
        JSONObject json = this.session_.toJSON();
        String data = json.toString();

        store_.addConnection(data);

        tick();
    }


    void endSessionTest(final int endTime) {
        checkInternalState();
        // Here the argument is the end time in seconds, so start 100 and end 160 give a duration
        // of 60.
        this.session_.endTime = endTime;
        this.session_.duration = this.session_.endTime - (this.session_.startTime);

        JSONObject json = this.session_.toJSON();
        String data = json.toString();

        store_.addConnection(data);

        tick();
    }

    // ----------------------
    // Other
    // ----------------------

    void sendUserData() {
        checkInternalState();
        String userdata = UserData.getDataForRequest();
        // When the user data is empty, no request is stored. Otherwise it is appended directly
        // after the dow value, so any separator has to come from the returned string itself.
        if (!userdata.equals("")) {
            final String data = "app_key=" + appKey_ + "&" +
                    "timestamp=" + AliyunLog.currentTimestamp() + "&" +
                    "hour=" + AliyunLog.currentHour() + "&" +
                    "dow=" + AliyunLog.currentDayOfWeek() +
                    userdata;
            store_.addConnection(data);
            tick();
        }
    }

    void sendReferrerData(String rf) {
        checkInternalState();
        // A null referrer sends nothing; a non-null one is appended raw after dow, like the user
        // data.
        if (rf != null) {
            final String data = "app_key=" + appKey_ + "&" +
                    "timestamp=" + AliyunLog.currentTimestamp() + "&" +
                    "hour=" + AliyunLog.currentHour() + "&" +
                    "dow=" + AliyunLog.currentDayOfWeek() +
                    rf;
            store_.addConnection(data);
            tick();
        }
    }

    void sendCrashReport(String error, boolean nonfatal) {
        checkInternalState();

        // The crash data is appended without encoding; the SDK version is a fixed string.
        final String data = "app_key=" + appKey_ + "&" +
                "timestamp=" + AliyunLog.currentTimestamp() + "&" +
                "hour=" + AliyunLog.currentHour() + "&" +
                "dow=" + AliyunLog.currentDayOfWeek() +
                "&sdk_version=2016.11.12.002" + "&" +
                "crash=" + CrashDetails.getCrashData(context_, error, nonfatal);

        store_.addConnection(data);
        tick();
    }

    void recordEvents(final String events) {
        checkInternalState();

        // The events string is stored exactly as given, with no app key or timestamp added.
        store_.addConnection(events);
        tick();
    }

    void recordLocation(final String locationData) {
        checkInternalState();

        String data = "app_key=" + appKey_ + "&" +
                "timestamp=" + AliyunLog.currentTimestamp() + "&" +
                "hour=" + AliyunLog.currentHour() + "&" +
                "dow=" + AliyunLog.currentDayOfWeek() +
                "&events=" + locationData;

        store_.addConnection(data);
        tick();
    }

    void ensureExecutor() {
        if (executor_ == null) {
            executor_ = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile and 0 for neither or no ConnectivityManager. Wi-Fi is
     * checked first, so it wins when both are connected.
     */
    public int whichNetworkAvailable(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }

        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected())
            return 1;
        if (mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected())
            return 2;

        return 0;
    }

    synchronized void tick() {
        int network = whichNetworkAvailable(context_);

        // With no network, stored requests stay in the store until a later tick finds a
        // connection.
        if (network == 0) {
            return;
        }


        // Sender tasks run one at a time on the single executor. A task sends only what it read
        // when it began, so a request stored while one runs queues the next.
        if (!store_.isEmptyConnections()) {
            ensureExecutor();
            // submit also creates the executor on first use through ensureExecutor, which the
            // synchronized method keeps from running twice at once.
            connectionProcessorFuture_ = executor_.submit(new DralatroRequestTastRunable(context_, null, store_, ip_, project_));
        }
    }

    void ensureExecutorRealTime() {
        if (executorRealtime == null) {
            executorRealtime = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Nothing is stored and the network is not checked; the list and listener go straight to the
     * sender task.
     */
    void tickImmediately(ArrayList<Event> list, AliyunLog.IRecordEventListener listener) {
        ensureExecutorRealTime();
        executorRealtime.submit(new ConnectionProcessorImmediately(serverURL_, store_, deviceId_, sslContext_, list, listener));
    }

    ExecutorService getExecutor() {
        return executor_;
    }

    /**
     * Once an executor has been set here, ensureExecutor does not replace it.
     */
    void setExecutor(final ExecutorService executor) {
        executor_ = executor;
    }

    Future<?> getConnectionProcessorFuture() {
        return connectionProcessorFuture_;
    }

    void setConnectionProcessorFuture(final Future<?> connectionProcessorFuture) {
        connectionProcessorFuture_ = connectionProcessorFuture;
    }

}
