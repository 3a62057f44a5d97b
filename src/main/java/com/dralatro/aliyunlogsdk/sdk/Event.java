/*
 * Holds one recorded event and converts it to and from the JSONObject form that CountlyStore keeps
 * in preferences. toJSON writes fixed fields plus optional nested custom properties. fromJSON
 * reads them back with defaults for missing keys and rejects entries without a device id. Equality
 * and hashing cover every field except properties, which lets events rebuilt from stored JSON be
 * matched against another parsed list when removing them.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Event {

    /**
     * properties 为自定义属性，其他的都是用户自定义属性时必须添加的属性
     */
    private static final String PROPERTY = "properties";
    private static final String USER_ID = "uid";
    private static final String MODEL = "model";
    private static final String DEVICE_ID =  "deviceId";
    private static final String SESSION_ID =  "sessionId";
    private static final String APP_NAME =  "app";
    private static final String TIME =  "time";
    private static final String HOUR = "hour";
    private static final String DAY_OF_WEEK =  "dow";
    private static final String EVENT_TYPE = "eventType";
    private static final String REALTIME =  "realTime";
    private static final String LOGSTORE =  "logStore";
    private static final String TOPIC =  "topic";

    /**
     * Custom values, stored nested under the "properties" key and left out of equals and hashCode.
     */
    public Map<String, Object> properties;

    // some default segments that we collect
    public String app;               // app包名
    public long time;                  // current timestamp
    public String model;
    public String deviceId;
    public String sessionId;
    public int hour;
    public int dow;
    public int uid;
    public String eventType;
    public int realTime;
    public String logStore;
    public String topic;

    /**
     * On a JSONException the object built so far is returned, so a caller may receive a partly
     * filled object.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // 自带属性
            json.put(USER_ID, uid);
            // Android's put with a null value leaves the key out, so a null deviceId is absent
            // from the JSON and fromJSON later rejects the entry.
            json.put(DEVICE_ID, deviceId);
            json.put(SESSION_ID, sessionId);
            json.put(EVENT_TYPE, eventType);
            json.put(TIME, time);
            json.put(HOUR, hour);
            json.put(DAY_OF_WEEK, dow);
            json.put(APP_NAME, app);
            json.put(MODEL, model);
            json.put(REALTIME, realTime);

            //自定义属性
            if (properties != null) {
                // The map is wrapped in its own JSONObject, so custom keys cannot collide with the
                // fixed keys at the top level.
                JSONObject segments = new JSONObject(properties);
                json.put(PROPERTY, segments);
            }

            json.put(LOGSTORE, logStore);
            json.put(TOPIC, topic);
        } catch (JSONException e) {
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "Got exception converting an Event to JSON", e);
            }
        }

        return json;
    }

    static Event fromJSON(JSONObject json) {
        Event e = new Event();

        try {
            // The opt getters fall back to 0 or "" for missing keys, so null strings come back as
            // "" after a round trip.
            e.uid = json.optInt(USER_ID);
            e.deviceId = json.optString(DEVICE_ID);
            e.sessionId = json.optString(SESSION_ID);
            e.eventType = json.optString(EVENT_TYPE);
            e.time = json.optLong(TIME);
            e.hour = json.optInt(HOUR);
            e.dow = json.optInt(DAY_OF_WEEK);
            e.app = json.optString(APP_NAME);
            e.model = json.optString(MODEL);
            e.realTime = json.optInt(REALTIME);

            // isNull is true both for a missing key and for JSON null, so absent properties leave
            // the field null. getJSONObject throws if the value is not an object, and the whole
            // entry then becomes null.
            if (!json.isNull(PROPERTY)) {
                JSONObject segments = json.getJSONObject(PROPERTY);

                /**
                 * 将JSONObject中的values添加到HashMap中
                 */
                HashMap<String, Object> segmap = new HashMap<>(segments.length());
                Iterator<String> keys = segments.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Null-valued custom entries are dropped instead of being kept as JSON null
                    // markers.
                    if (!segments.isNull(key)) {
                        segmap.put(key, segments.get(key));
                    }
                }
                e.properties = segmap;
            }

            e.logStore = json.optString(LOGSTORE);
            e.topic = json.optString(TOPIC);
        } catch (JSONException ex) {
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "Got exception converting JSON to an Event", ex);
            }
            e = null;
        }

        // An empty device id rejects the entry, including a missing one that was read back as "".
        // eventsList relies on this null to skip the entry.
        if (e == null || e.deviceId == null || e.deviceId.length() <= 0) {
            return null;
        }

        return e;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Event)) {
            return false;
        }

        Event other = (Event) obj;
        // Strings are compared null-safely. Properties are not compared, so two events that differ
        // only in custom values are equal.
        return ((deviceId == null) ? other.deviceId == null : deviceId.equals(other.deviceId)) &&
                ((sessionId == null) ? other.sessionId == null : sessionId.equals(other.sessionId)) &&
                ((eventType == null) ? other.eventType == null : eventType.equals(other.eventType)) &&
                ((app == null) ? other.app == null : app.equals(other.app)) &&
                ((model == null) ? other.model == null : model.equals(other.model)) &&
                uid == other.uid &&
                time == other.time &&
                hour == other.hour &&
                dow == other.dow &&
                realTime == other.realTime &&
                ((logStore == null) ? other.logStore == null : logStore.equals(other.logStore)) &&
                ((topic == null) ? other.topic == null : topic.equals(other.topic));
    }

    @Override
    public int hashCode() {
        // The fields are XORed together, with null or zero replaced by 1, and time is hashed
        // through its decimal string. Only fields that equals compares take part, so equal events
        // get equal hashes.
        int hash = (deviceId != null ? deviceId.hashCode() : 1);
        hash = hash ^ (sessionId != null ? sessionId.hashCode() : 1);
        hash = hash ^ (eventType != null ? eventType.hashCode() : 1);
        hash = hash ^ (app != null ? app.hashCode() : 1);
        hash = hash ^ (model != null ? model.hashCode() : 1);
        hash = hash ^ (uid != 0 ? uid : 1);
        hash = hash ^ (time != 0 ? String.valueOf(time).hashCode() : 1);
        hash = hash ^ (hour != 0 ? hour : 1);
        hash = hash ^ (dow != 0 ? dow : 1);
        hash = hash ^ (realTime != 0 ? realTime : 1);
        hash = hash ^ (logStore != null ? logStore.hashCode() : 1);
        hash = hash ^ (topic != null ? topic.hashCode() : 1);

        return hash;
    }
}
