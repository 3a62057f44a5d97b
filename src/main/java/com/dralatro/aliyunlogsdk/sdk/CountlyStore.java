/*
 * Keeps pending events and connection strings in one private SharedPreferences file, along with a
 * few loose values: a location, background state and a saved session end. Each list is stored as a
 * single string joined with ":::". Every change therefore reads the whole list, edits it in memory
 * and writes it back with a synchronous commit. Events are kept in their JSON form; reading them
 * back parses, filters and sorts them by time, and removal matches by Event equality. The
 * list-changing public methods are synchronized on the store, so these read-modify-write cycles do
 * not interleave.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存事件和连接
 */
public class CountlyStore {
    private static final String IS_BACKGROUND_PREFERENCE = "ALIYUN_IS_BACKGROUND_INFO";    //是否最小化
    private static final String START_TIME_BACKGROUND_PREFERENCE = "ALIYUN_START_TIME_BACKGROUND_INFO";//最后一次后台开始时间
    private static final String EVENTS_PREFERENCE = "ALIYUN_EVENTS";                       //事件
    private static final String CONNECTIONS_PREFERENCE = "ALIYUN_CONNECTIONS";             //连接
    private static final String DELIMITER = ":::";
    /**
     * Cap checked by addConnection before it appends.
     */
    private static final int CONNECTION_NUM_MAX = 100;

    private static final String PREFERENCES = "ALIYUN_COUNTLY_STORE";
    private static final String LOCATION_PREFERENCE = "ALIYUN_LOCATION";

    /**
     * Every key used by this class lives in this one private preferences file named by
     * PREFERENCES.
     */
    private final SharedPreferences preferences_;
    private Context context;

    /**
     * A null context is rejected up front because every later call goes through the preferences it
     * opens.
     */
    CountlyStore(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("must provide valid context");
        }

        context = ctx;
        preferences_ = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public String[] connections() {
        String str = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        // An absent or empty key yields an empty array; "".split would otherwise yield one element
        // holding "".
        if (str.length() == 0) {
            return new String[0];
        }
        return str.split(DELIMITER);
    }

    public String[] events() {
        String str = preferences_.getString(EVENTS_PREFERENCE, "");
        if (str.length() == 0) {
            return new String[0];
        }
        return str.split(DELIMITER);
    }

    public List<Event> eventsList() {
        String[] strings = events();
        List<Event> events = new ArrayList<>(strings.length);
        for (String estring : strings) {
            // Entries that fail to parse, or that Event.fromJSON rejects for lacking a device id,
            // are skipped silently, so the result can be shorter than events().
            try {
                Event event = Event.fromJSON(new JSONObject(estring));
                if (event != null) {
                    events.add(event);
                }
            } catch (JSONException ignored) {
            }
        }
        // Sorted by time ascending, so the oldest event comes first whatever order the events were
        // written in.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event left, Event right) {
                return Long.compare(left.time, right.time);
            }
        });
        return events;
    }

    public boolean isEmptyConnections() {
        String str = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        return str.length() == 0;
    }

    public synchronized void addConnection(String connection) {
        // 超过上限时移除最早存储的连接
        if (connection == null || connection.length() <= 0) {
            return;
        }

        List<String> connections = new ArrayList<>(Arrays.asList(connections()));


        // Index 0 holds the oldest entry because new connections are always appended at the end.
        if (connections.size() > CONNECTION_NUM_MAX) {
            connections.remove(0);
        }

        connections.add(connection);
        // The whole list is rewritten as one joined string, and commit writes it synchronously.
        preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections, DELIMITER)).commit();
    }

    public synchronized void removeConnection(String connection) {
        if (connection == null || connection.length() <= 0) {
            return;
        }
        List<String> connections = new ArrayList<>(Arrays.asList(connections()));
        // Only the first equal entry is removed, and the write is skipped when nothing matched.
        if (connections.remove(connection)) {
            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections, DELIMITER)).commit();
        }
    }

    public synchronized void removeConnections(String[] connections) {
        if (connections == null || connections.length <= 0) {
            return;
        }
        List<String> conns = new ArrayList<>(Arrays.asList(connections()));
        // Unlike removeConnection, removeAll drops every stored copy of each given string.
        if (conns.removeAll(new ArrayList<>(Arrays.asList(connections)))) {
            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(conns, DELIMITER)).commit();
        }
    }

    /**
     * Not synchronized itself; the public addEvent below calls it while holding the store lock.
     * Because the list is reparsed through eventsList, malformed or device-less entries are
     * dropped on this rewrite.
     */
    void addEvent(Event e) {
        List<Event> events = eventsList();
        events.add(e);
        preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(events, DELIMITER)).commit();
    }

    /**
     * 存储定位信息
     */
    void setLocation(double lat, double lon) {
        preferences_.edit().putString(LOCATION_PREFERENCE, lat + "," + lon).commit();
    }

    /**
     * 获取并清除位置信息
     */
    String getAndRemoveLocation() {
        // Stored as "lat,lon"; for example, setLocation(1.5, 2.0) gives "1.5,2.0".
        String loc = preferences_.getString(LOCATION_PREFERENCE, "");

        // Remove location only if we've got an actual location value.
        if (!loc.equals("")) {
            preferences_.edit().remove(LOCATION_PREFERENCE).commit();
        }
        return loc;
    }

    /**
     * Copies the arguments into a new Event and appends it through addEvent(Event), which rewrites
     * the full stored list.
     */
    public synchronized void addEvent(String logStore, String topic, Map<String, Object> properties,
                                      long time, int hour, int dow, int uid, String deviceId, String sessionId, String eventType, String app, String model, int realTime) {
        Event event = new Event();
        event.properties = properties;
        event.time = time;
        event.hour = hour;
        event.dow = dow;
        event.uid = uid;
        event.deviceId = deviceId;
        event.sessionId = sessionId;
        event.eventType = eventType;
        event.app = app;
        event.model = model;
        event.realTime = realTime;
        event.logStore = logStore;
        event.topic = topic;
        addEvent(event);
    }

    public synchronized void removeEvents(Collection<Event> es) {
        if (es == null || es.size() <= 0) {
            return;
        }

        List<Event> events = eventsList();
        // Matching uses Event.equals, which ignores properties. Events stored after the caller
        // read its list do not match and stay stored.
        if (events.removeAll(es)) {
            preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(events, DELIMITER)).commit();
        }
    }

    /**
     * Each event becomes its JSON text before joining, the same form eventsList parses back.
     */
    static String joinEvents(Collection<Event> e, String delimiter) {
        List<String> strings = new ArrayList<>();
        for (Event event : e) {
            strings.add(event.toJSON().toString());
        }
        return join(strings, delimiter);
    }

    /**
     * Null and empty strings are left out, and the delimiter goes between entries; for example,
     * ["a","b"] gives "a:::b".
     */
    static String join(Collection<String> strings, String delimiter) {
        StringBuilder buf = new StringBuilder();
        int c = 0;
        for (String str : strings) {
            if (!TextUtils.isEmpty(str)) {
                buf.append(str);
                if (++c < strings.size()) {
                    buf.append(delimiter);
                }
            }
        }
        return buf.toString();
    }


    public synchronized String getPreference(String key) {
        // Returns null when the key was never set.
        return preferences_.getString(key, null);
    }


    /**
     * A null value removes the key instead of storing null.
     */
    public synchronized void setPreference(String key, String value) {
        if (value == null) {
            preferences_.edit().remove(key).commit();
        } else {
            preferences_.edit().putString(key, value).commit();
        }
    }

    public boolean getIsBackground() {
        return preferences_.getBoolean(IS_BACKGROUND_PREFERENCE, false);
    }

    public void setIsBackground(boolean isBackground) {
        preferences_.edit().putBoolean(IS_BACKGROUND_PREFERENCE, isBackground).commit();
    }

    public int getStartTimeBackgound() {
        // -1 means no start time has been saved.
        return preferences_.getInt(START_TIME_BACKGROUND_PREFERENCE, -1);
    }

    public void setStartTimeBackground(int time) {
        preferences_.edit().putInt(START_TIME_BACKGROUND_PREFERENCE, time).commit();
    }

    public void saveSessionEnd(long startTime, long endTime, String sessionId) {
        // Stored as "startTime|endTime|sessionId", for example "1700000000|1700000060|abc".
        preferences_.edit().putString("pre_end", startTime + "|" + endTime + "|" + sessionId).commit();

    }

    public void clearSessionEnd() {
        // The empty string matches getSessionEnd's default, so a cleared value and a never-saved
        // value look alike.
        preferences_.edit().putString("pre_end", "").commit();
    }

    public String getSessionEnd() {
        return preferences_.getString("pre_end", "");
    }

    /**
     * 清空缓存事件和连接
     */
    synchronized void clear() {
        // One editor and one commit remove both lists together, while location, background and
        // session values are kept.
        SharedPreferences.Editor prefsEditor = preferences_.edit();
        prefsEditor.remove(EVENTS_PREFERENCE);
        prefsEditor.remove(CONNECTIONS_PREFERENCE);
        prefsEditor.commit();
    }
}
