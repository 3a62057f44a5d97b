/*
 * Static helpers that merge buffered log entries into one upload payload and query ActivityManager
 * for the app's process and task state. getData sorts raw JSON strings by marker text: session
 * objects and event arrays each get the device id and a session id suffixed with it, and are
 * returned together under "sessions" and "events". The remaining methods each read ActivityManager
 * for this app's process importance, the top activity of the most recent task, or the first listed
 * process name. No state is shared between calls.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Returns null for an empty input or when any entry fails to parse (a missing or non-integer
     * event sessionId included), so one malformed entry discards the whole batch.
     */
    public static JSONObject getData(String[] itemData, DeviceId deviceId) {

        JSONObject jsonObject = new JSONObject();
        int length = itemData.length;

        if (length == 0) {
            return null;
        }

        JSONArray sessionsJsonArray = new JSONArray();
        JSONArray eventJsonArray = new JSONArray();
        // 获取jsonObject， 添加deviceID, sessionID
        try {

            // Entries containing neither marker are skipped silently; an entry containing both is
            // parsed as a session, since the sdkVersion check runs first.
            for (String itemDatum : itemData) {
                if (itemDatum.contains("sdkVersion")) {
                    JSONObject tempObject = new JSONObject(itemDatum);
                    tempObject.put("deviceId", deviceId.getId());
                    // optInt yields 0 when startTime is absent, so such a session gets id "0"
                    // followed by the device id.
                    int startTime = tempObject.optInt("startTime");
                    // The session id is the integer start time followed by the device id as text,
                    // e.g. startTime 1700 and id "abc" give "1700abc"; event session ids are
                    // built the same way below, so events match their session.
                    tempObject.put("sessionId", startTime + deviceId.getId());
                    sessionsJsonArray.put(tempObject);
                } else if (itemDatum.contains("eventType")) {

                    JSONArray events = new JSONArray(itemDatum);
                    if (events.length() > 0) {

                        for (int j = 0; j < events.length(); j++) {
                            JSONObject event = events.optJSONObject(j);
                            event.put("deviceId", deviceId.getId());
                            long time = event.optLong("time");
                            // A missing or non-integer sessionId throws NumberFormatException,
                            // handled below like a JSONException.
                            int sessionId = Integer.valueOf(event.optString("sessionId"));
                            event.put("sessionId", sessionId + deviceId.getId());
                            // Integer division truncates, e.g. a time of 1700999 is stored as
                            // 1700.
                            event.put("time", time / 1000);
                            eventJsonArray.put(event);
                        }
                    }

                }
            }

            // Both arrays are attached only after the loop, so a failure inside the loop logs
            // jsonObject as an empty object.
            jsonObject.put("sessions", sessionsJsonArray);
            jsonObject.put("events", eventJsonArray);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "ConnectionProcessor getData() error ! jsonObject = " + jsonObject.toString(), e);
            }
            // Null here tells the caller that the whole batch was rejected, not only the bad
            // entry.
            jsonObject = null;
        }

        return jsonObject;
    }


    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Matches only a process whose name equals the package name exactly; returns false
            // when no such process is listed.
            if (appProcess.processName.equals(context.getPackageName())) {
                // Any importance other than IMPORTANCE_BACKGROUND, such as foreground or visible,
                // gives false.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * 判断应用是否退到后台
     * 需要权限：<uses-permission android:name="android.permission.GET_TASKS"/>
     */
    public static boolean isApplicationBroughtToBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recently active one.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // True only when the top activity belongs to a different package; an empty task list
            // gives false.
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 返回运行中进程列表里第一个进程的进程名
     */
    public static String getForegroundPackage(Context context) {


        try {
            List<ActivityManager.RunningAppProcessInfo> list = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningAppProcesses();

            // The loop returns on the first element it reads, so it advances only when reading an
            // element throws.
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                try {
                    ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) iterator
                            .next();
                    return runningAppProcessInfo.processName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        // Reached when the process list is empty or every read failed.
        return null;
    }

}
