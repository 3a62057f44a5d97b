/*
 * Turns recorded calls into stored events and hands stored events out as one JSON array.
 * recordEvent gathers time, device and app details, maps the event type to its name and saves the
 * event through CountlyStore. events() reads the saved events and removes them from the store in
 * the same call. generateEvent fills an Event from the same sources but returns it without saving
 * it.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 管理事件队列
 */
public class EventQueue {
    /** 持久化缓存事件 */
    private final CountlyStore countlyStore_;
    private DeviceId deviceId_;
    private Context context_;

    /**
     * 构造函数
     *
     * @param countlyStore 持久化缓存事件
     */
    EventQueue(Context context , CountlyStore countlyStore) {
        countlyStore_ = countlyStore;
        context_ = context;
    }

    /**
     * 获得CountlyStore
     *
     * @return 缓存事件
     */
    CountlyStore getCountlyStore() {
        return countlyStore_;
    }

    /**
     * 获得设备信息
     *
     * @return 设备信息
     */
    public DeviceId getDeviceId() {
        return deviceId_;
    }

    /**
     * 设置设备信息
     *
     * @param deviceId 设备信息
     */
    public void setDeviceId(DeviceId deviceId) {
        deviceId_ = deviceId;
    }

    /**
     * 获得事件数量
     *
     * @return 事件数量
     */
    int size() {
        // Counts raw stored entries, which can include ones eventsList skips as unreadable, so the
        // count may exceed the number of events that events() returns.
        return countlyStore_.events().length;
    }

    /**
     * 将事件转为JSON
     *
     * @return 事件JSON 形式
     */
    String events() {

        // eventsList already sorts oldest first, so the array is in time order.
        List<Event> eventsList = countlyStore_.eventsList();//事件list
        JSONArray array = new JSONArray();
        //事件中获取的相关参数写入JSONArray
        for (Event e : eventsList) {
            array.put(e.toJSON());
        }

        String json = array.toString();
        //清除事件的缓存
        countlyStore_.removeEvents(eventsList);
        return json;
    }

    /**
     * 记录带自定义属性的事件并存入缓存
     *
     * @param logStore      日志库
     * @param topic         主题
     * @param properties    自定义属性
     * @param uid           用户id
     * @param eventType     事件类型
     * @param realTime      实时标记
     * @param sessionNumber 会话编号
     */
    void recordEvent(String logStore, String topic, Map<String, Object> properties, int uid,
                     AliyunLog.CountlyEventType eventType, int realTime, int sessionNumber) {

        long time = System.currentTimeMillis();//事件产生时间
        int hour = AliyunLog.currentHour();//小时数
        int dow = AliyunLog.currentDayOfWeek();//周几
        String deviceId = DeviceInfo.getSerialNum(context_);// 设备号
        String app = DeviceInfo.getAppPakageName(context_);//当前app包名
        // The session number is kept as decimal text; for example, 7 becomes "7".
        String sessionId = "" + sessionNumber;
        String model = DeviceInfo.getDevice();
        String typeName;

        if (eventType == AliyunLog.CountlyEventType.DATA_VIEW) {
            typeName = "dataView";
        }else if (eventType == AliyunLog.CountlyEventType.DATA_EXAM) {
            typeName = "dataExam";
        }else if(eventType == AliyunLog.CountlyEventType.PAGE_VIEW){
            typeName = "pageView";
        }else{
            // Any other type, including null, is stored with an empty type name.
            typeName = "";
        }

        // add event to store
        countlyStore_.addEvent(logStore, topic, properties, time, hour, dow, uid, deviceId,
                sessionId, typeName, app, model, realTime);

    }

    /**
     * 组建一个事件
     */

    Event generateEvent(String logStore , Map<String, Object> properties, int uid,
                     AliyunLog.CountlyEventType eventType, int realTime, int sessionNumber) {

        long time = System.currentTimeMillis();//事件产生时间
        int hour = AliyunLog.currentHour();//小时数
        int dow = AliyunLog.currentDayOfWeek();//周几
        String deviceId = DeviceInfo.getSerialNum(context_);// 设备号
        String app = DeviceInfo.getAppPakageName(context_);//app包名
        String typeName = "";
        String sessionId = "" + sessionNumber;
        String model = DeviceInfo.getDevice();

        if (eventType == AliyunLog.CountlyEventType.DATA_VIEW) {
            typeName = "dataView";
        }else if (eventType == AliyunLog.CountlyEventType.DATA_EXAM) {
            typeName = "dataExam";
        }else if(eventType == AliyunLog.CountlyEventType.PAGE_VIEW){
            typeName = "pageView";
        }

        // Unlike recordEvent, this never touches the store; the Event exists only in the returned
        // object.
        Event event = new Event();
        event.properties = properties;
        event.time = time;
        event.hour = hour;
        event.dow = dow;
        event.uid = uid;
        event.deviceId = deviceId;
        event.sessionId = sessionId;
        event.eventType = typeName;
        event.app = app;
        event.model = model;
        event.realTime = realTime;

        return event;

    }

}
