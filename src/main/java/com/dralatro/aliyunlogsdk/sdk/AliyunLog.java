package com.dralatro.aliyunlogsdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 日志SDK入口：会话随页面开始和结束，事件先存入缓存，满阈值、定时或退到后台时交给上传队列。
 */
public class AliyunLog {

    public enum CountlyMessagingMode {TEST, PRODUCTION}

    public enum CountlyEventType {DATA_VIEW, DATA_EXAM, PAGE_VIEW}

    public interface IRecordEventListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Public keys the log server's certificate must carry; null means no pinning.
     */
    static List<String> publicKeyPinCertificates;

    /**
     * While an activity is visible, events go to the upload queue only once ten are stored.
     */
    private static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;
    /**
     * The timer first fires 60 seconds after init, then every 60 seconds, and sends what is stored
     * even below the batch size.
     */
    private static final long TIMER_DELAY_IN_SECONDS = 60;
    private static final AliyunLog sInstance = new AliyunLog();
    private static SaveAndReadSettings sSettings;

    private ConnectionQueue connectionQueue_;
    private EventQueue eventQueue_;
    private ScheduledExecutorService timerService_;
    private int activityCount_;
    private String stsUrl_;
    private String logEndpoint_;

    public static AliyunLog sharedInstance() {
        return sInstance;
    }

    /**
     * @param project     日志项目
     * @param stsUrl      临时凭证服务地址
     * @param logEndpoint 日志服务地址，项目名加在主机名前
     */
    public synchronized void init(Context context, String project, String stsUrl, String logEndpoint) {
        // Set up once for the application; another application context sets up anew.
        if (connectionQueue_ != null && connectionQueue_.getContext() == context.getApplicationContext()) {
            return;
        }
        // Stops the previous timer before a new one starts, so two timers never send from
        // different queues.
        if (timerService_ != null) {
            timerService_.shutdown();
        }
        // The count restarts with the new queues, so the next onStart begins a session on them.
        activityCount_ = 0;
        stsUrl_ = stsUrl;
        logEndpoint_ = logEndpoint;
        Context appContext = context.getApplicationContext();
        sSettings = new SaveAndReadSettings(appContext);
        CountlyStore store = new CountlyStore(appContext);
        DeviceId deviceId = new DeviceId(DeviceInfo.getSerialNum(appContext));
        Session session = new Session();
        session.deviceId = deviceId.getId();
        session.app = DeviceInfo.getAppPakageName(appContext);
        session.model = DeviceInfo.getDevice();
        session.locale = DeviceInfo.getLocale();
        connectionQueue_ = new ConnectionQueue();
        connectionQueue_.setContext(appContext);
        connectionQueue_.setCountlyStore(store);
        connectionQueue_.setDeviceId(deviceId);
        connectionQueue_.setSession(session);
        connectionQueue_.setProject_(project);
        eventQueue_ = new EventQueue(appContext, store);
        eventQueue_.setDeviceId(deviceId);
        timerService_ = Executors.newSingleThreadScheduledExecutor();
        timerService_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Threshold 1: any stored event is sent, however few.
                sendEvents(1);
            }
        }, TIMER_DELAY_IN_SECONDS, TIMER_DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * init must run first. Only the first visible activity begins a session.
     */
    public synchronized void onStart(Activity activity) {
        if (++activityCount_ == 1) {
            connectionQueue_.beginSession();
        }
    }

    /**
     * The last visible activity ends the session and sends what is recorded.
     */
    public synchronized void onStop() {
        // An onStop without a matching onStart is ignored, so the count never goes below zero.
        if (activityCount_ == 0) {
            return;
        }
        if (--activityCount_ == 0) {
            connectionQueue_.endSession(0);
            sendEvents(1);
        }
    }

    public synchronized boolean recordEvent(String logStore, String topic, Map<String, Object> properties,
                                            int uid, CountlyEventType eventType) {
        // Before init nothing is recorded and the caller gets false.
        if (eventQueue_ == null) {
            return false;
        }
        eventQueue_.recordEvent(logStore, topic, properties, uid, eventType, 0,
                connectionQueue_.getSession().startTime);
        // In front, events wait for a batch; out of it (a module's exit), nothing else sends them.
        sendEvents(activityCount_ > 0 ? EVENT_QUEUE_SIZE_THRESHOLD : 1);
        return true;
    }

    /**
     * Hands the stored events to the upload queue once there are at least threshold of them.
     */
    private synchronized void sendEvents(int threshold) {
        // With threshold 1 everything stored is handed over; the timer and onStop use it.
        if (eventQueue_.size() >= threshold) {
            connectionQueue_.recordEvents(eventQueue_.events());
        }
    }

    public String getStsUrl() {
        return stsUrl_;
    }

    public String getLogEndpoint() {
        return logEndpoint_;
    }

    public boolean isLoggingEnabled() {
        return Log.isLoggable("AliyunLog", Log.DEBUG);
    }

    /**
     * Seconds in the log server's time: the device clock plus the offset that the server
     * reported (STS error 6005).
     */
    public static int currentTimestamp() {
        // Before init the offset is 0, so the device clock is used as is. For example, a clock of
        // 1000 s and an offset of -5 give 995.
        long offset = sSettings == null ? 0 : sSettings.getSpacingTime();
        return (int) (System.currentTimeMillis() / 1000 + offset);
    }

    /** 0 to 23 */
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /** Sunday 0, Monday 1 ... Saturday 6 */
    public static int currentDayOfWeek() {
        // Calendar counts Sunday as 1 and Saturday as 7; subtracting 1 gives 0 to 6.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }
}
