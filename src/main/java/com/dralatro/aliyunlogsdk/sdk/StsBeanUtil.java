/*
 * Fetches temporary STS credentials from the configured URL and turns stored event JSON into
 * Aliyun SLS log groups. getStsBean signs a query with getEncryptHeader, sends it through doGet,
 * which picks doHttpGet or doHttpsGet by URL scheme, and parses the reply into a StsBean; on error
 * 6005 it saves the server clock offset into the given settings. classifyEvents splits stored
 * entries into one list per logStore, and classifyLogGroup splits such a list again by topic,
 * building one LogGroup per topic with initLogGroup and joining their JSON. Each initLogGroup
 * flattens an event's properties into string log fields plus __time__ and uploadTime.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.dralatro.auth.Auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no fields, so calls share nothing except what the AliyunLog
 * singleton, Auth and the passed settings hold.
 */
public class StsBeanUtil {

    private static final String TAG = "StsBeanUtil";

    /**
     * Returns a filled StsBean only when the reply has ok == 1 and all five data keys; an unknown
     * scheme, a failed request, a non-JSON body, ok == 0 or a missing key all end in null. A
     * non-200 reply comes back from doGet as {StatusCode, ResponseStr} with no "ok" key, so
     * getInt("ok") throws and the catch returns null.
     */
    public static StsBean getStsBean(Context context,SaveAndReadSettings settings){
        try {
            // Runs before the query is built, ahead of the Auth.getSignature() call inside
            // getEncryptHeader.
            Auth.getInstance(context);
            String url = AliyunLog.sharedInstance().getStsUrl() + "?"+getEncryptHeader()+"&pkg="+context.getPackageName()+"&did="+ DeviceInfo.getSerialNum(context);

            if(AliyunLog.sharedInstance().isLoggingEnabled()){
                DataSnUtil.logE(TAG, "getStsBean() --- url = " + url);
            }
            String resultStr=doGet(url);

            if(resultStr==null){
                return null;
            }

            JSONObject jsonObject = new JSONObject(resultStr);
            if(AliyunLog.sharedInstance().isLoggingEnabled()) {
                // 响应中含有密钥，只打印状态
                DataSnUtil.logE(TAG, "getStsBean() --- ok = " + jsonObject.optInt("ok") + ", errno = " + jsonObject.optInt("errno"));
            }

            // Each getString/getInt throws when its key is absent, which jumps to the catch, so a
            // bean is returned only with every field set.
            if(jsonObject.getInt("ok")==1){
                JSONObject jsonData = jsonObject.getJSONObject("data");
                String accessKeyId = jsonData.getString("AccessKeyId");
                String accessKeySecret = jsonData.getString("AccessKeySecret");
                String securityToken = jsonData.getString("SecurityToken");
                int effect_time = jsonData.getInt("effect_time");
                int enable = jsonData.getInt("enable");
                StsBean stsBean = new StsBean();
                stsBean.accessKeyId = accessKeyId;
                stsBean.accessKeySecret = accessKeySecret;
                stsBean.securityToken = securityToken;
                stsBean.effect_time = effect_time;
                stsBean.enable = enable;
                return stsBean;
            } else if(jsonObject.getInt("ok")==0){
                int errno = jsonObject.getInt("errno");
                // Saves server time minus device time in seconds. Example: serverTimestamp 1002
                // and currentTimeMillis 1000500 give 1002 - 1000 = 2, meaning the server is two
                // seconds ahead.
                if(errno==6005){// 记录与服务器的时间差
                    JSONObject msg = jsonObject.optJSONObject("msg");
                    int serverTimestamp = msg.getInt("serverTimestamp");
                    long spacingTime = serverTimestamp - System.currentTimeMillis()/1000;
                    settings.setSpacingTime(spacingTime);
                }
            }

        }catch (Exception e){
            // Catches every exception, including the JSONException from error-wrapped bodies, and
            // falls through to the null return below.
            DataSnUtil.logE(TAG, "getStsBean() --- auth error e.toString() = " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the signed part of the query in the order device_id, sn, t. If encoding fails, the
     * raw device_id is kept. A null sn or t is formatted by %s as the text "null".
     */
    private static String getEncryptHeader(){
        Properties properties = Auth.getSignature();
        String t=properties.getProperty("t");
        String sn = properties.getProperty("sn");
        String device_id=properties.getProperty("device_id");
        try {
            device_id = URLEncoder.encode(device_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return String.format("device_id=%s&sn=%s&t=%s",device_id,sn,t);
    }

    /*
     * 发送get请求
     */
    private static String doGet(String url) {
            if (url.startsWith("https://")) {
                return doHttpsGet(url);
            } else if (url.startsWith("http://")) {
                return doHttpGet(url);
            }
        return null;
    }

    /**
     * Reads the whole body and returns it as is on HTTP 200. Any other status returns a JSON
     * wrapper of code and body, and any exception returns null.
     */
    private static String doHttpGet(String url){
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader br = null;
        InputStreamReader reader = null;
        String result = null;
        try {
            URL mURL = new URL(url);
            if(mURL.openConnection() instanceof HttpURLConnection){
                connection = (HttpURLConnection) mURL.openConnection();
            }else{
                return null;
            }


            //设置请求方法，get或post请求
            connection.setRequestMethod("GET");

            // Ten-second limits on connecting and on each read, so a stalled server ends in an
            // exception and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();//发送报文

            //判断接口是否请求成功
            int responseCode = connection.getResponseCode();
            // For non-200 responses the error stream is read so the server's error body is kept.
            // getErrorStream returns null when there is no body; the InputStreamReader then
            // throws, and the result stays null.
            if( responseCode == 200 ) {  //http状态码
                //读取请求响应的数据
                is = connection.getInputStream();
            } else { //请求失败
                is = connection.getErrorStream();
            }
            //解码数据
            reader = new InputStreamReader(is);
            br = new BufferedReader(  reader );

            StringBuilder builder = new StringBuilder();
            String str;
            // readLine drops line terminators, so a multi-line body is joined without newlines;
            // JSON still parses this way.
            while(  ( str = br.readLine()  )!= null ){
                builder.append( str );
            }
            // Example: status 500 with body "busy" gives {"StatusCode":500,"ResponseStr":"busy"}.
            if( responseCode == 200 ) {
                result = builder.toString();
            } else {
                //jsonObject对象封装响应码和数据
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("StatusCode", responseCode);
                jsonObject.put("ResponseStr", builder.toString());

                //返回json数据
                result = jsonObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each resource is closed in its own try and close errors are ignored, so one failing
            // close does not skip the others or the disconnect.
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if(connection!=null){
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Same flow as doHttpGet over an HttpsURLConnection: body on 200, a {StatusCode, ResponseStr}
     * wrapper otherwise.
     */
    private static String doHttpsGet(String url){
        HttpsURLConnection connection = null;
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        InputStreamReader reader = null;
        try {
            URL mURL = new URL(url);
            if(mURL.openConnection() instanceof HttpsURLConnection){
                connection = (HttpsURLConnection) mURL.openConnection();
            }else{
                return null;
            }

            //设置请求方法，get或post请求
            connection.setRequestMethod("GET");

            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();//发送报文

            //判断接口是否请求成功
            int responseCode = connection.getResponseCode();
            if( responseCode == 200 ) {  //http状态码
                //读取请求响应的数据
                is = connection.getInputStream();
            } else { //请求失败
                is = connection.getErrorStream();
            }
            //解码数据
            reader = new InputStreamReader(is);
            br = new BufferedReader(  reader );

            StringBuilder builder = new StringBuilder();
            String str;
            while(  ( str = br.readLine()  )!= null ){
                builder.append( str );
            }
            if( responseCode == 200 ) {
                result = builder.toString();
            } else {
                //jsonObject对象封装响应码和数据
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("StatusCode", responseCode);
                jsonObject.put("ResponseStr", builder.toString());

                //返回json数据
                result = jsonObject.toString();
            }
        } catch (Exception e) {
            // The failure is logged rather than thrown, and null is returned.
            DataSnUtil.logE(TAG, "getStsBean() --- aliyunlog auth error msg = " + e.getMessage());
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if(connection!=null){
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Parses each string as a JSON array and adds one Log per element. Any exception, such as a
     * non-array string or an element without "properties", stops the whole batch, but logs already
     * added stay in logGroup.
     */
    public static void initLogGroup(LogGroup logGroup,String[] eventJsons) {
        try {
            for(String eventJson : eventJsons){
                JSONArray eventJsonArray = new JSONArray(eventJson);
                if(eventJsonArray.length()<=0){
                    continue;
                }

                for (int i = 0; i < eventJsonArray.length(); i++) {
                    JSONObject eventJsonObject = eventJsonArray.optJSONObject(i);
                    Event.fromJSON(eventJsonObject);

                    Log log = new Log();
                    // __time__ is in whole seconds and uploadTime in milliseconds, both taken when
                    // the log is built, not from the event.
                    log.GetContent().put("__time__", (int) (System.currentTimeMillis() / 1000));

                    String uploadTime = System.currentTimeMillis() + "";
                    log.GetContent().put("uploadTime", uploadTime);

                    JSONObject properties = eventJsonObject.getJSONObject("properties");
                    Iterator<String> keyNameItr = properties.keys();
                    while(keyNameItr.hasNext()){
                        String keyName = keyNameItr.next();
                        // Null values are left out; a nested object is stored as its JSON text; a
                        // Boolean as "1" or "0"; anything else through string concatenation.
                        // Example: {"a":true,"b":{"c":1},"d":null} gives a="1" and b="{\"c\":1}",
                        // with no d.
                        if(properties.isNull(keyName)){
                            continue;
                        }
                        if(properties.get(keyName) instanceof JSONObject){
                            log.GetContent().put(keyName,properties.get(keyName).toString());
                        }else if(properties.get(keyName) instanceof Boolean){
                            log.GetContent().put(keyName,((boolean)properties.get(keyName))?"1":"0");
                        }else{
                            log.GetContent().put(keyName,properties.get(keyName) + "");
                        }
                    }

                    logGroup.PutLog(log);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two passes. The first collects distinct logStore names in first-seen order. The
     * second parses every entry again for each store and gathers matching events, so groups follow
     * first-seen store order and events keep input order. Example: stores A, B, A give [[A1, A2],
     * [B1]]. An exception mid-way returns the groups finished so far.
     */
    public static ArrayList<ArrayList<Event>> classifyEvents(String[] eventJsons){
        ArrayList<ArrayList<Event>> eventGroups = new ArrayList<>();
        try {
            ArrayList<String> storeNameArrayList = new ArrayList<>();
            ArrayList<String> repeatStoreNameArrayList = new ArrayList<>();

            for (String eventJson : eventJsons) {
                JSONArray eventJsonArray = eventArray(eventJson);
                if (eventJsonArray == null || eventJsonArray.length() <= 0) {
                    continue;
                }

                for (int i = 0; i < eventJsonArray.length(); i++) {
                    JSONObject eventJsonObject = eventJsonArray.optJSONObject(i);
                    // Entries that are not arrays, null elements and events that fromJSON turns
                    // into null are skipped one by one, not the whole batch.
                    Event event = eventJsonObject == null ? null : Event.fromJSON(eventJsonObject);
                    if (event == null) {
                        continue;
                    }

                    if(storeNameArrayList.contains(event.logStore)){
                        repeatStoreNameArrayList.add(event.logStore);
                    }else{
                        storeNameArrayList.add(event.logStore);
                    }
                }
            }
            for(int j = 0;j < storeNameArrayList.size();j++){
                ArrayList<Event> eventArrayList = new ArrayList<>();
                for (String eventJson : eventJsons) {
                    JSONArray eventJsonArray = eventArray(eventJson);
                    if (eventJsonArray == null || eventJsonArray.length() <= 0) {
                        continue;
                    }

                    for (int i = 0; i < eventJsonArray.length(); i++) {
                        JSONObject eventJsonObject = eventJsonArray.optJSONObject(i);
                        Event event = eventJsonObject == null ? null : Event.fromJSON(eventJsonObject);

                        // Events are built anew from JSON on this pass, so group members are not
                        // the instances seen in the first pass.
                        if(event != null && event.logStore.equals(storeNameArrayList.get(j))){
                            eventArrayList.add(event);
                        }
                    }
                }
                eventGroups.add(eventArrayList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventGroups;
    }

    /**
     * A stored entry's events, or null when the entry is no event array (the session, user-data,
     * crash and location requests), so that it is skipped and not the whole batch.
     */
    private static JSONArray eventArray(String eventJson) {
        try {
            return new JSONArray(eventJson);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same flattening as the String[] overload, but from event.toJSON(). Only JSONException is
     * caught, so other runtime exceptions reach the caller.
     */
    public static void initLogGroup(LogGroup logGroup, ArrayList<Event> eventArrayList) {
        try {
            for(Event event : eventArrayList){
                Log log = new Log();
                log.GetContent().put("__time__", (int) (System.currentTimeMillis() / 1000));

                String uploadTime = System.currentTimeMillis() + "";
                log.GetContent().put("uploadTime", uploadTime);

                JSONObject eventJsonObject = event.toJSON();
                JSONObject properties = eventJsonObject.getJSONObject("properties");
                Iterator<String> keyNameItr = properties.keys();
                while(keyNameItr.hasNext()){
                    String keyName = keyNameItr.next();
                    if(properties.isNull(keyName)){
                        continue;
                    }
                    if(properties.get(keyName) instanceof JSONObject){
                        log.GetContent().put(keyName,properties.get(keyName).toString());
                    }else if(properties.get(keyName) instanceof Boolean){
                        log.GetContent().put(keyName,((boolean)properties.get(keyName))?"1":"0");
                    }else{
                        log.GetContent().put(keyName,properties.get(keyName) + "");
                    }
                }

                logGroup.PutLog(log);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups events by topic in first-seen order and builds one LogGroup per topic, with ip as the
     * source or " no ip " when ip is null or empty. The groups' JSON strings are joined with no
     * separator. Example: topics t1, t2, t1 return json(t1) + json(t2); an empty list returns "".
     */
    public static String classifyLogGroup(ArrayList<Event> eventsArrayList,String ip){
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<String> topicNameArrayList = new ArrayList<>();
        ArrayList<String> repeatTopicNameArrayList = new ArrayList<>();

        for (Event event : eventsArrayList) {
            if(topicNameArrayList.contains(event.topic)){
                repeatTopicNameArrayList.add(event.topic);
            }else{
                topicNameArrayList.add(event.topic);
            }
        }

        for(int j = 0;j < topicNameArrayList.size();j++){
            ArrayList<Event> eventArrayList = new ArrayList<>();
            for (Event event : eventsArrayList) {
                if(event.topic.equals(topicNameArrayList.get(j))){
                    eventArrayList.add(event);
                }
            }
            // get(0) cannot fail, because each topic list holds at least the event that added the
            // topic.
            LogGroup logGroup = new LogGroup(eventArrayList.get(0).topic, TextUtils.isEmpty(ip) ? " no ip " : ip);
            StsBeanUtil.initLogGroup(logGroup, eventArrayList);
            stringBuilder.append(logGroup.LogGroupToJsonString());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns url unchanged when url or token_value is empty, or when token_name does not occur.
     * Otherwise every "token_name=..." up to the next & is replaced. Example:
     * "a?x=1&token=old&y=2" with token/new gives "a?x=1&token=new&y=2". token_name is read as a
     * regex, and token_value as replacement text in which $ and \ are special.
     */
    public static String replaceAccessTokenReg(String url,String token_name,String token_value) {
        if(TextUtils.isEmpty(url)||TextUtils.isEmpty(token_value))
            return url;

        // 将 url 中 token_name 参数的值替换为 token_value
        return url.replaceAll("("+ token_name +"=[^&]*)",token_name +"="+token_value);
    }

    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] {new TrustAllCerts()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;
    }

    private static class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }

    }

}
