/*
 * Holds one session's device, app and timing fields and converts them to and from a JSONObject
 * keyed by the private constants. toJSON always returns an object and logs JSON errors only when
 * AliyunLog reports logging enabled. fromJSON returns null unless a non-empty sessionId is
 * present. equals and hashCode cover the sixteen string fields and three of the four ints, with
 * uid left out.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session fields serialised to and from JSON.
 */
public class Session {
    public String deviceId;
    public String sessionId;
    public String model;
    public String resolution;
    public String network;
    public String app;
    public String appVersion;
    public String os;
    public String osVersion;
    public String sdk;
    public String sdkVersion;
    public String channel;
    public String carrier;
    public String locale;
    public String appStore;
    public String density;
    /**
     * Serialised, but not part of equals or hashCode, so two sessions that differ only in uid are
     * equal.
     */
    public int uid;
    public int startTime;
    public int endTime;
    public int duration;

    /**
     * Each constant is the key for both toJSON and fromJSON, so renaming one changes the JSON
     * format in both directions.
     */
    private static final String DEVICE_ID = "deviceId";
    private static final String SESSION_ID = "sessionId";
    private static final String MODEL = "model";
    private static final String RESOLUTION = "resolution";
    private static final String NETWORK = "network";
    private static final String APP_NAME = "app";
    private static final String APP_VERSION = "appVersion";
    private static final String OS = "os";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK = "sdk";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String CHANNEL = "channel";
    private static final String CARRIER = "carrier";
    private static final String LOCALE = "locale";
    private static final String APP_STORE = "appStore";
    private static final String DPI = "density";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String DURATION = "duration";
    private static final String USER_ID = "uid";

    public Session() {
    }

    /**
     * A null string field is left out of the object, because put with a null value removes the
     * key. fromJSON then reads it back as an empty string, so a round trip with null fields does
     * not give an equal session.
     */
    JSONObject toJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(USER_ID, uid);
            jsonObject.put(DEVICE_ID, deviceId);
            jsonObject.put(SESSION_ID, sessionId);

            jsonObject.put(START_TIME, startTime);
            jsonObject.put(END_TIME, endTime);
            jsonObject.put(DURATION, duration);

            jsonObject.put(MODEL, model);
            jsonObject.put(RESOLUTION, resolution);
            jsonObject.put(NETWORK, network);
            jsonObject.put(APP_NAME, app);
            jsonObject.put(APP_VERSION, appVersion);
            jsonObject.put(OS, os);
            jsonObject.put(OS_VERSION, osVersion);
            jsonObject.put(SDK, sdk);
            jsonObject.put(SDK_VERSION, sdkVersion);

            jsonObject.put(CHANNEL, channel);
            jsonObject.put(CARRIER, carrier);
            jsonObject.put(LOCALE, locale);
            jsonObject.put(APP_STORE, appStore);
            jsonObject.put(DPI, density);
        } catch (final JSONException jsonException) {
            // The warning is logged only when logging is enabled; either way the partly filled
            // object is still returned.
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "Got exception converting an Session to JSON", jsonException);
            }
        }
        return jsonObject;
    }

    /**
     * Builds a session from JSON written by toJSON. It returns null when a JSONException occurs or
     * when no usable sessionId is found.
     */
    static Session fromJSON(final JSONObject jsonObject) {
        Session session = new Session();
        try {
            // isNull is true for a missing key or a JSON null, and sessionId then stays null.
            if (!jsonObject.isNull(SESSION_ID)) {
                session.sessionId = jsonObject.getString(SESSION_ID);
            }
            // optInt gives 0 for a missing or non-numeric value, and optString gives an empty
            // string for a missing key, so the other fields never cause a failure.
            session.uid = jsonObject.optInt(USER_ID);
            session.deviceId = jsonObject.optString(DEVICE_ID);
            session.startTime = jsonObject.optInt(START_TIME);
            session.endTime = jsonObject.optInt(END_TIME);
            session.duration = jsonObject.optInt(DURATION);

            session.model = jsonObject.optString(MODEL);
            session.resolution = jsonObject.optString(RESOLUTION);
            session.network = jsonObject.optString(NETWORK);
            session.app = jsonObject.optString(APP_NAME);
            session.appVersion = jsonObject.optString(APP_VERSION);
            session.os = jsonObject.optString(OS);
            session.osVersion = jsonObject.optString(OS_VERSION);
            session.sdk = jsonObject.optString(SDK);
            session.sdkVersion = jsonObject.optString(SDK_VERSION);
            session.channel = jsonObject.optString(CHANNEL);
            session.carrier = jsonObject.optString(CARRIER);
            session.locale = jsonObject.optString(LOCALE);
            session.appStore = jsonObject.optString(APP_STORE);
            session.density = jsonObject.optString(DPI);
        } catch (final JSONException jsonException) {
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "Got exception converting JSON to an Event",
                        jsonException);
            }
            // A JSONException discards the partly filled session instead of returning it.
            session = null;
        }
        // Example: {"uid":5} leaves sessionId null, and {"sessionId":""} gives length 0, so both
        // return null.
        if (session != null &&
                (session.sessionId == null || session.sessionId.length() <= 0)) {
            session = null;
        }
        return session;
    }

    @Override
    public boolean equals(final Object object) {
        // Each string is compared null-safely: two nulls match, but a null against a value does
        // not. The three time ints are compared directly, uid is skipped, and the trailing true
        // only closes the chain.
        return (object != null && object instanceof Session &&
                (deviceId == null ? ((Session) object).deviceId == null :
                        deviceId.equals(((Session) object).deviceId)) &&
                (sessionId == null ? ((Session) object).sessionId == null :
                        sessionId.equals(((Session) object).sessionId)) &&
                (model == null ? ((Session) object).model == null :
                        model.equals(((Session) object).model)) &&
                (resolution == null ? ((Session) object).resolution == null :
                        resolution.equals(((Session) object).resolution)) &&
                (network == null ? ((Session) object).network == null :
                        network.equals(((Session) object).network)) &&
                (app == null ? ((Session) object).app == null :
                        app.equals(((Session) object).app)) &&
                (appVersion == null ? ((Session) object).appVersion == null :
                        appVersion.equals(((Session) object).appVersion)) &&
                (os == null ? ((Session) object).os == null :
                        os.equals(((Session) object).os)) &&
                (osVersion == null ? ((Session) object).osVersion == null :
                        osVersion.equals(((Session) object).osVersion)) &&
                (sdk == null ? ((Session) object).sdk == null :
                        sdk.equals(((Session) object).sdk)) &&
                (sdkVersion == null ? ((Session) object).sdkVersion == null :
                        sdkVersion.equals(((Session) object).sdkVersion)) &&
                (channel == null ? ((Session) object).channel == null :
                        channel.equals(((Session) object).channel)) &&
                (carrier == null ? ((Session) object).carrier == null :
                        carrier.equals(((Session) object).carrier)) &&
                (locale == null ? ((Session) object).locale == null :
                        locale.equals(((Session) object).locale)) &&
                (appStore == null ? ((Session) object).appStore == null :
                        appStore.equals(((Session) object).appStore)) &&
                (density == null ? ((Session) object).density == null :
                        density.equals(((Session) object).density)) &&
                startTime == ((Session) object).startTime &&
                endTime == ((Session) object).endTime &&
                duration == ((Session) object).duration &&
                true);
    }

    @Override
    public int hashCode() {
        // XORs a hash from each field that equals compares, so equal sessions always hash alike.
        // Nulls and zero ints are replaced by 1. Example: a session with every field null or zero
        // XORs nineteen 1s, which gives 1.
        int hashCode = 0;
        hashCode = hashCode ^ (deviceId == null ? 1 : deviceId.hashCode());
        hashCode = hashCode ^ (sessionId == null ? 1 : sessionId.hashCode());
        hashCode = hashCode ^ (model == null ? 1 : model.hashCode());
        hashCode = hashCode ^ (resolution == null ? 1 : resolution.hashCode());
        hashCode = hashCode ^ (network == null ? 1 : network.hashCode());
        hashCode = hashCode ^ (app == null ? 1 : app.hashCode());
        hashCode = hashCode ^ (appVersion == null ? 1 : appVersion.hashCode());
        hashCode = hashCode ^ (os == null ? 1 : os.hashCode());
        hashCode = hashCode ^ (osVersion == null ? 1 : osVersion.hashCode());
        hashCode = hashCode ^ (sdk == null ? 1 : sdk.hashCode());
        hashCode = hashCode ^ (sdkVersion == null ? 1 : sdkVersion.hashCode());
        hashCode = hashCode ^ (channel == null ? 1 : channel.hashCode());
        hashCode = hashCode ^ (carrier == null ? 1 : carrier.hashCode());
        hashCode = hashCode ^ (locale == null ? 1 : locale.hashCode());
        hashCode = hashCode ^ (appStore == null ? 1 : appStore.hashCode());
        hashCode = hashCode ^ (density == null ? 1 : density.hashCode());
        // A zero and a real 1 both add 1 here, so startTime 0 and 1 hash the same, while equals
        // still tells them apart.
        hashCode = hashCode ^ (startTime == 0 ? 1 : startTime);
        hashCode = hashCode ^ (endTime == 0 ? 1 : endTime);
        hashCode = hashCode ^ (duration == 0 ? 1 : duration);
        return hashCode;
    }
}
