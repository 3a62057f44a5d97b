/*
 * Finds a reachable endpoint host and its IP address, then reports it to a listener. It fetches a
 * JSON endpoint list from the built-in entry hosts, trying each in order until one answers. It
 * then replaces the working host list with the list's wss hosts. Each host is resolved through the
 * Alibaba Cloud HttpDns service and probed at its health-check path. The first probe that returns
 * "OK" with a non-empty IP is reported as success; otherwise the next host is tried until the
 * failure count reaches the list size. Network work runs on one background thread, and its results
 * come back to the main thread through a Handler.
 */
package com.xs.dynvisit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.core.HttpDnsListener;
import com.core.ResponseCallback;
import com.core.entity.BasicUrlsEntity;
import com.core.entity.GingerEndpointsEntity;
import com.core.sp.PreferencesManager;
import com.xs.utils.JsonUtils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class HttpDNS {
    private static final String TAG = "HttpDns";
    private static final boolean IS_DEBUG = false;
    private Context mContext;
    private String mAccountId;
    private String mAppKey;

    /**
     * Built-in entry hosts; getNewEvaluatingUrls always tries these in this order, whatever
     * IS_DEBUG is.
     */
    // The entry hosts: the setting "xs.dns.hosts" (comma-separated), these by default.
    public static final String[] NATIVE_URLS_RELEASE = System.getProperty("xs.dns.hosts", "api.evalcloud.example,gate-01.api.evalcloud.example,gate-02.api.evalcloud.example,gate-03.api.evalcloud.example,203.0.113.10,203.0.113.11").split(",");
    private static final String[] NATIVE_URLS_DEBUG =new String[]{"api.evalcloud.example","gate-01.api.evalcloud.example","gate-02.api.evalcloud.example","gate-03.api.evalcloud.example","203.0.113.10","203.0.113.11","trial.evalcloud.example"};

    /**
     * Index of the host updateWssUrl resolves next; it wraps to 0 at the end of mWssList and
     * resets to 0 when a new list arrives.
     */
    private int mCurrentIndex ;
    /**
     * Starts as the entry hosts and is replaced by the wss list from the fetched JSON, so later
     * probes use only that list.
     */
    private ArrayList<String> mWssList ;
    /** The health check of the host being resolved, probed once its ip is known. */
    private String mProbeUrl;

    /**
     * Counts failed probes across hosts; it is reset only when it reaches the list size, so a
     * success leaves it at its current value.
     */
    private int mProbeFailCount ;

    /**
     * The two message codes only need to differ so handleMessage can tell IP results from
     * endpoint-list results.
     */
    private static final int HANDLE_GET_IP = 0X2710;
    private static final int HANDLE_GET_NEW_URLS = 0X2711;
    private Handler mHandler ;
    private HttpDnsService mHttpDNS;

    private HttpDnsListener mHttpDnsListener;
    /**
     * One background thread runs every resolve and request, so they run one at a time in the order
     * they were queued.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public HttpDNS(Context context, String appKey, String accountId) {
        mWssList = new ArrayList<>();
        mContext = context;
        mAccountId = accountId;
        mAppKey = appKey;
        mCurrentIndex = 0;
        initDefaultUrls();
        initHttpDns(context, accountId);
        initHandler();
    }

    public void setHttpDnsListener(HttpDnsListener httpDnsListener) {
        mHttpDnsListener = httpDnsListener;
    }

    /**
     * Pre-resolves the whole list, then probes the current host and advances the index; with two
     * hosts, calls go host 0, host 1, host 0, and so on.
     */
    public void updateWssUrl(){
        if (mWssList != null && mWssList.size()>0){
            setPreResoveHosts(mWssList);
            mProbeUrl = getCurrentUrl();
            httpDnsReqeust(mProbeUrl);
            // The index advances after mProbeUrl was taken, so the probe in getIp still targets
            // the host just resolved while the next call moves on.
            mCurrentIndex ++;
            if(mCurrentIndex >= mWssList.size()){
                mCurrentIndex = 0;
            }
        }
    }

    public void getCurrentEvaluatingUrls(){
        // isHaveNewEvaluatingUrls always returns false, so the cached branch is never taken and
        // each call fetches the list from the network.
        if (isHaveNewEvaluatingUrls()){
            // 读取缓存
            String urls = PreferencesManager.getInstance(mContext).readBasicUrlsJson();
            sendHandleMessage(HANDLE_GET_NEW_URLS,urls);
        }else{
            getNewEvaluatingUrls();
        }
    }

    private void initDefaultUrls(){
        if(IS_DEBUG){
            Collections.addAll(mWssList ,NATIVE_URLS_DEBUG);
        }else{
            Collections.addAll(mWssList ,NATIVE_URLS_RELEASE);
        }
    }

    private void initHttpDns(Context context,String accountId){
        // 初始化 httpdns，accountID 为阿里云分配的 id
        mHttpDNS = HttpDns.getService(context.getApplicationContext(), accountId);
        // 设置是否使用过期ip，即在ip存活时间已到但还未来得及更新时，是否继续使用httpdns给出的过期ip。
        mHttpDNS.setExpiredIPEnabled(true);
    }

    private void initHandler(){
        // Bound to the main looper, so getIp and getNewUrls run on the main thread whichever
        // thread posted the message.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_GET_IP:
                        getIp((String) msg.obj);
                        break;
                    case HANDLE_GET_NEW_URLS:
                        getNewUrls((String) msg.obj);
                }
            }
        };
    }

    /**
     * The ip comes from the resolver; the probe goes to the same host, whose health check
     * updateWssUrl kept before it advanced the index.
     */
    private void getIp(final String ip){
        // The callback runs on the executor thread, so listener success and a retry through
        // updateWssUrl both happen off the main thread.
        basicReqeust(mProbeUrl, new ResponseCallback() {
            @Override
            public void responseSuccess(String response) {
                Log.w(TAG,"OkReqeust responseSuccess");
                if ("OK".equals(response) && !TextUtils.isEmpty(ip)){
                    if(mHttpDnsListener != null){
                        mHttpDnsListener.httpNdsDataSuccess(ip);
                    }
                }else{
                    responseFail();
                }
            }

            @Override
            public void responseFail() {
                Log.w(TAG,"OkReqeust responseFail");
                // With three hosts the first probe hits host 0, and failures raise the count to 1,
                // 2 and 3 while probing hosts 1, 2 and host 0 again. The fourth failure finds 3 >=
                // 3, resets the count and reports failure, so four probes in all.
                if(mProbeFailCount >= mWssList.size()){
                    mProbeFailCount = 0;
                    httpNdsDataFail();
                    return;
                }
                mProbeFailCount = mProbeFailCount + 1;
                updateWssUrl();
            }
        });
    }

    private void getNewUrls(String basicUrlsJson){
        if (!TextUtils.isEmpty(basicUrlsJson)){
            Log.w(TAG,"HANDLE_GET_NEW_URLS: "+ basicUrlsJson);
            BasicUrlsEntity basicUrlsEntity = JsonUtils.parseBasicJson(basicUrlsJson);
            // Pre-resolving runs before the null checks because initPreResoveHosts does its own
            // null checks; a parse failure still ends in httpNdsDataFail below.
            initPreResoveHosts(basicUrlsEntity);
            if (basicUrlsEntity == null){
                httpNdsDataFail();
                return;
            }
            GingerEndpointsEntity gingerEndpoints = basicUrlsEntity.getGingerEndpoints();
            if (gingerEndpoints == null){
                httpNdsDataFail();
                return;
            }
            ArrayList<String> wss = gingerEndpoints.getWss();
            if (wss != null && wss.size()>0){
                // The index is reset before the list is swapped, so probing restarts at the first
                // new host and never indexes past the shorter list.
                mCurrentIndex = 0;
                mWssList = wss;
                updateWssUrl();
            }else{
                httpNdsDataFail();
            }
        }else{
            httpNdsDataFail();
        }
    }

    private String getCurrentUrl(){
        if(mWssList != null && mWssList.size() > 0){
            if(mCurrentIndex>= mWssList.size()){
                return "";
            }
            return  "https://"+mWssList.get(mCurrentIndex) + "/healthy_check";
        }
        return "";
    }

    private void sendHandleMessage(int what,String obj){
        if(mHandler != null){
            Message msg = mHandler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mHandler.sendMessage(msg);
        }
    }

    private void initPreResoveHosts(BasicUrlsEntity basicUrlsEntity){
        if (basicUrlsEntity == null){
            return;
        }
        GingerEndpointsEntity gingerEndpoints = basicUrlsEntity.getGingerEndpoints();
        if (gingerEndpoints != null){
             ArrayList<String> wss = gingerEndpoints.getWss();
             setPreResoveHosts(wss);
        }
    }

    // 可以同时预解析多个域名
    private void setPreResoveHosts(ArrayList<String> wss) {
        if(mHttpDNS != null && wss != null && wss.size()>0){
            mHttpDNS.setPreResolveHosts(wss);
        }
    }

    private void getNewEvaluatingUrls(){
        recursionGetEvaluatingUrls(0, NATIVE_URLS_RELEASE, new ResponseCallback() {
            @Override
            public void responseSuccess(String response) {
                // The raw response is cached before it is parsed, so a body that later fails
                // parsing is still written to preferences.
                PreferencesManager.getInstance(mContext).writeBasicUrlsJson(response);
                sendHandleMessage(HANDLE_GET_NEW_URLS,response);
            }

            @Override
            public void responseFail() {
                // An empty string routes the failure through the main-thread handler, where
                // getNewUrls reports it to the listener.
                sendHandleMessage(HANDLE_GET_NEW_URLS,"");
            }
        });
    }

    private void recursionGetEvaluatingUrls(final int i, final String[] urls, final ResponseCallback responseCallback){
        Log.w(TAG,"recursion i:"+i +" urls: "+ Arrays.toString(urls));
        // With six entry hosts, a failure at index 5 calls with i = 6, which reaches this branch
        // and reports failure once.
        if(i >= urls.length){
            if(responseCallback != null){
                responseCallback.responseFail();
            }
            return;
        }
        try{
            // mAppKey is inserted as given, with no encoding, into the query of each entry host's
            // config URL.
            String originalUrl = "https://"+ urls[i] + "/entry_param_config"+ "?application_id="+ mAppKey+"&client_type=app";
            basicReqeust(originalUrl, new ResponseCallback() {
                @Override
                public void responseSuccess(String response) {
                    if(responseCallback != null){
                        responseCallback.responseSuccess(response);
                    }
                }
                @Override
                public void responseFail() {
                    recursionGetEvaluatingUrls(i + 1,urls, responseCallback);
                }
            });
        }catch (Exception e){
            // Exceptions thrown while building or queuing the request skip to the next entry host,
            // the same as a failed response.
            recursionGetEvaluatingUrls(i + 1,urls, responseCallback);
        }

    }

    private void httpNdsDataFail(){
        if(mHttpDnsListener != null){
            mHttpDnsListener.httpNdsDataFail();
        }
    }

    private boolean isHaveNewEvaluatingUrls() {
        return false;
    }

    private void httpDnsReqeust(final String originalUrl) {
        Log.d(TAG, "httpDnsReqeust originalUrl: " + originalUrl);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(originalUrl);
                    // 将域名解析为 IP 地址
                    String ip = mHttpDNS.getIpByHostAsync(url.getHost());
                    Log.d(TAG, "httpDns ip: " + ip);
                    sendHandleMessage(HANDLE_GET_IP, ip);
                } catch (Exception e) {
                    // A malformed URL, including the empty one from getCurrentUrl, lands here and
                    // reports failure straight to the listener without a retry.
                    httpNdsDataFail();
                }
            }
        });
    }

    private void basicReqeust(String originalUrl, ResponseCallback responseCallback){
        if(TextUtils.isEmpty(originalUrl)){
            httpNdsDataFail();
            return;
        }
        // "https" is checked first because any URL containing it also contains "http"; both tests
        // match anywhere in the string, not just at the start.
        if (originalUrl.contains("https")){
            httpsReqeust(originalUrl, responseCallback);
        }else if(originalUrl.contains("http")){
            httpReqeust(originalUrl, responseCallback);
        }else{
            httpNdsDataFail();
        }
    }

    private void httpReqeust(final String originalUrl, final ResponseCallback responseCallback) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    URL url = new URL(originalUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after one second, so one unreachable host
                    // costs at most about two seconds before the next is tried.
                    httpURLConnection.setConnectTimeout(1000);
                    httpURLConnection.setReadTimeout(1000);
                    // getInputStream throws for error status codes, so only a readable response
                    // body reaches responseSuccess; every other outcome goes to responseFail.
                    InputStreamReader reader = new InputStreamReader(httpURLConnection.getInputStream());
                    char[] buffer = new char[4*1024];
                    StringBuilder stringBuilder = new StringBuilder();
                    int read = 0;
                    // The reader decodes with the platform charset across reads, so a multibyte
                    // character split between two reads stays whole.
                    while ((read = reader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }
                    reader.close();
                    Log.w(TAG,"Response: "+ stringBuilder.toString());
                    if( responseCallback != null){
                        responseCallback.responseSuccess(stringBuilder.toString());
                    }
                }catch (Throwable throwable){
                    Log.w(TAG, "normal request failed.", throwable);
                    if( responseCallback != null){
                        responseCallback.responseFail();
                    }
                }

            }
        });
    }

    private void httpsReqeust(final String originalUrl, final ResponseCallback responseCallback) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    URL url = new URL(originalUrl);
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setConnectTimeout(1000);
                    httpsURLConnection.setReadTimeout(1000);
                    Log.w(TAG,"originalUrl: "+originalUrl);
                    // The body is read the same way as in httpReqeust; any Throwable, including a
                    // non-HTTPS URL failing the cast above, goes to responseFail.
                    InputStreamReader reader = new InputStreamReader(httpsURLConnection.getInputStream());
                    char[] buffer = new char[4*1024];
                    StringBuilder stringBuilder = new StringBuilder();
                    int read = 0;
                    while ((read = reader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }
                    reader.close();
                    Log.w(TAG,"Response: "+ stringBuilder.toString());
                    if( responseCallback != null){
                        responseCallback.responseSuccess(stringBuilder.toString());
                    }
                }catch (Throwable throwable){
                    Log.w(TAG, "normal request failed.", throwable);
                    if( responseCallback != null){
                        responseCallback.responseFail();
                    }
                }
            }
        });
    }
}
