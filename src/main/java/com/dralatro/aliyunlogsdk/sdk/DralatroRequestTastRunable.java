/*
 * Uploads locally stored analytics events to a log service as signed HTTP POSTs, one request per
 * event group, on whichever thread runs it. run() loops and calls init() before every attempt.
 * init() loads or refreshes temporary STS credentials, reads up to 100 stored events from the
 * CountlyStore and splits them into groups when none are pending, then builds the endpoint URI, an
 * OkHttp client and a RequestMessage whose URL and signed headers target the current group. run()
 * sends that message and decrements classifyCount on each 200; once every group is sent it removes
 * the events from the store and reports success through the callback, while failures go to a
 * RetryHandler that picks between another pass and onFailure. The static helpers for dates, media
 * scanning, cache paths and file writing are not used by the upload path.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.ResponseParsers;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.ExecutionContext;
import com.aliyun.sls.android.sdk.core.RequestMessage;
import com.aliyun.sls.android.sdk.core.Result;
import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.auth.FederationToken;
import com.aliyun.sls.android.sdk.core.auth.PlainTextAKSKCredentialProvider;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.core.http.HttpMethod;
import com.aliyun.sls.android.sdk.core.parser.ResponseParser;
import com.aliyun.sls.android.sdk.core.retry.RetryHandler;
import com.aliyun.sls.android.sdk.core.retry.RetryType;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.aliyun.sls.android.sdk.utils.DateUtil;
import com.aliyun.sls.android.sdk.utils.Utils;
import com.aliyun.sls.android.sdk.utils.VersionInfoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * init() reassigns most fields on every pass of run(); only classifyCount, mapEventList,
 * uploadStoredEvents and currentRetryCount carry state from one pass to the next.
 */
public class DralatroRequestTastRunable implements Runnable {

    public static final String VOLUME = "volume";
    public static final String EXTERNAL = "external";
    /**
     * Cap on events taken from the store per batch; getUploadData() trims to it, and since only
     * the trimmed events are removed after success, the rest wait for a later run.
     */
    private static final int ONCE_UPLOAD_MAX = 100;
    public String topic;
    public String ip;
    public String project;
    public String logStore;
    private OkHttpClient innerClient;
    private ExecutionContext context;
    private CredentialProvider credentialProvider;
    /**
     * Parsed in init() and read by buildUrl(), buildHeaders() and the hostname verifier of the
     * client built there.
     */
    private volatile URI endpoint;
    private RequestMessage message;
    private ResponseParser<Result> responseParser;
    private CompletedCallback<PostLogRequest, PostLogResult> completedCallback;
    /**
     * Event groups from StsBeanUtil.classifyEvents(); they are sent from the last index down, with
     * classifyCount - 1 naming the group to send next.
     */
    private ArrayList<ArrayList<Event>> mapEventList;
    private OkHttpClient client;
    /**
     * Attempts so far for the current group; reset to 0 on each 200 and handed to
     * retryHandler.shouldRetry() after a failed pass.
     */
    private int currentRetryCount = 0;
    /**
     * Decides, from the exception and currentRetryCount, whether run() loops again, first rewrites
     * the Date header, or gives up.
     */
    private RetryHandler retryHandler = new RetryHandler(2);
    private int maxRetryCount = 2;
    /**
     * Number of event groups still to upload; 0 tells init() to read a fresh batch from the store.
     */
    private int classifyCount;
    private String endpointString = AliyunLog.sharedInstance().getLogEndpoint();
    /**
     * The exact events read for this batch, kept so removeConnections() deletes just those, either
     * after the last group succeeds or when none of them form a group.
     */
    private String[] uploadStoredEvents;
    private CountlyStore countlyStore;
    private Context mContext;

    /**
     * Persists the five credential strings between runs; getStsBean() reads and writes it, and
     * run() blanks it after a 401.
     */
    private SaveAndReadSettings mSaveAndReadSettings;
    private static final String TAG = "TastRunable";

    /**
     * Only stores its collaborators; no credentials or events are fetched until run() calls
     * init(). SDK logging is switched on or off to match AliyunLog's setting as of construction.
     */
    public DralatroRequestTastRunable(
            Context context,
            CompletedCallback<PostLogRequest, PostLogResult> _completedCallback,
            CountlyStore _countlyStore,
            String ip,
            String project) {
        this.countlyStore = _countlyStore;
        this.ip = ip;
        this.project = project;
        this.completedCallback = _completedCallback;
        this.mContext = context;
        mSaveAndReadSettings = new SaveAndReadSettings(context);
        if (AliyunLog.sharedInstance().isLoggingEnabled()) {
            SLSLog.enableLog();
        } else {
            SLSLog.disableLog();
        }
    }

    /**
     * Uses the five stored strings (key id, secret, token, effect time, enable flag) when all are
     * present and still usable, otherwise fetches new credentials through StsBeanUtil and stores
     * them. Returns null when that fetch yields nothing, which init() turns into an exception.
     */
    private StsBean getStsBean(Context context) {
        StsBean stsBean;
        String[] storedSts = mSaveAndReadSettings.getStsStringArray();
        if (TextUtils.isEmpty(storedSts[0]) || TextUtils.isEmpty(storedSts[1])
                || TextUtils.isEmpty(storedSts[2]) || TextUtils.isEmpty(storedSts[3])
                || TextUtils.isEmpty(storedSts[4])) {
            stsBean = StsBeanUtil.getStsBean(context, mSaveAndReadSettings);
            if (stsBean != null) {
                mSaveAndReadSettings.setStsStringArray(stsBean.accessKeyId, stsBean.accessKeySecret,
                        stsBean.securityToken, stsBean.effect_time, stsBean.enable);
            }
        } else {
            // Reuse only when the stored effect time is still ahead of now and less than 3600
            // away: with now 1000 and effect time 2000 the gap of 1000 passes, while effect time
            // 5000 (gap 4000) or any value at or before now forces a refresh. A non-numeric stored
            // value makes Integer.valueOf throw, which run() treats as a failed init.
            if (AliyunLog.currentTimestamp() < Integer.valueOf(storedSts[3])
                    && Math.abs(AliyunLog.currentTimestamp() - Integer.valueOf(storedSts[3])) < (60 * 60)) {
                stsBean = new StsBean();
                stsBean.accessKeyId = storedSts[0];
                stsBean.accessKeySecret = storedSts[1];
                stsBean.securityToken = storedSts[2];
                stsBean.effect_time = Integer.valueOf(storedSts[3]);
                stsBean.enable = Integer.valueOf(storedSts[4]);
            } else {
                stsBean = StsBeanUtil.getStsBean(context, mSaveAndReadSettings);
                if (stsBean != null) {
                    mSaveAndReadSettings.setStsStringArray(stsBean.accessKeyId, stsBean.accessKeySecret,
                            stsBean.securityToken, stsBean.effect_time, stsBean.enable);
                }
            }
        }
        return stsBean;
    }

    /**
     * 将给定的时间戳格式化
     *
     * @return String
     */
    public static String getFormatCollectStoreTime(long cStoreTime) {
        // The pattern puts the full weekday name between the date and the time parts, joined by
        // dashes, with the weekday spelled in the Chinese locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd--EEEE--HH-mm-ss", Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cStoreTime);
        return format.format(calendar.getTime());
    }

    /**
     * Starts the platform media provider's scanner service directly by component name, passing the
     * volume extra set to external so that volume is scanned.
     */
    public static void scanFloder(Context context) {
        Bundle start = new Bundle();
        start.putString(VOLUME, EXTERNAL); // external or internal
        Intent scaner = new Intent();
        scaner.putExtras(start);
        scaner.setComponent(new ComponentName("com.android.providers.media",
                "com.android.providers.media.MediaScannerService"));
        context.startService(scaner);
    }

    /**
     * Picks the app's external cache directory when external storage is mounted or built in, and
     * the internal cache directory otherwise.
     */
    public static String getDiskCachePath(Context context) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    /**
     * Writes the string as UTF-8 to path, replacing any existing file and creating missing parent
     * directories first. An empty path or null string returns false without touching the disk; I/O
     * and encoding failures are logged and also give false, so true means the write and the close
     * in the try block both finished.
     */
    public static boolean saveStringToPath(String path, String string) {
        boolean result = false;
        if (TextUtils.isEmpty(path) || (null == string)) {
            return false;
        }
        File saveFile = new File(path);
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        FileOutputStream outFileStream = null;
        try {
            outFileStream = new FileOutputStream(path);
            byte[] data = string.getBytes("utf-8");
            if (null != data) {
                outFileStream.write(data, 0, data.length);
            }
            outFileStream.close();
            result = true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "can not change to utf8");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "saveCache file open fail");
        } finally {
            if (null != outFileStream) {
                try {
                    outFileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Prepares one upload attempt for the group at index classifyCount - 1, leaving it in message,
     * context and client for run(). It throws when credentials are missing or disabled or no
     * events are left, and run() ends the task on any such exception. Because run() calls it
     * before every attempt, the credentials, client and signed headers are rebuilt each time,
     * which also renews the Date header and picks up credentials fetched again after a 401.
     */
    private void init() throws Exception {
        StsBean stsBean = getStsBean(this.mContext);
        // A fetched bean whose enable flag is 0 counts the same as a failed fetch, so this run
        // ends without sending anything.
        if (stsBean == null || stsBean.enable == 0) {
            if (stsBean == null) {
                throw new Exception("get StsBean error");
            } else if (stsBean.enable == 0) {
                throw new Exception("get StsBean error enable == 0");
            }
        }
        String accessKeyId = stsBean.accessKeyId;
        String accessKeySecret = stsBean.accessKeySecret;
        String securityToken = stsBean.securityToken;
        CredentialProvider credentialProvider = new StsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        clientConfiguration.setSocketTimeout(15 * 1000); // socket超时，15秒
        clientConfiguration.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        clientConfiguration.setMaxErrorRetry(2); // 失败后最大重试次数，2次

        // When no groups are pending, a new batch is read; later passes for the same batch reuse
        // mapEventList and only move the index.
        if (classifyCount == 0) {
            String[] storedEvents = countlyStore.connections(); // 从本地读出事件
            if (storedEvents == null || storedEvents.length == 0)
                throw new Exception("storedEvents is null or lenght is 0");
            // 一次最多处理 ONCE_UPLOAD_MAX 个事件
            uploadStoredEvents = getUploadData(storedEvents);
            // 把读到的事件分类，存入队列里
            mapEventList = StsBeanUtil.classifyEvents(uploadStoredEvents);

            classifyCount = mapEventList.size();
        }

        // Events that produced no groups are still removed, so they are not read again by the next
        // run.
        if (classifyCount == 0) {
            countlyStore.removeConnections(uploadStoredEvents);// 移除已经捞出来的事件
            throw new Exception("classifyCount is 0");
        }
        if (AliyunLog.sharedInstance().isLoggingEnabled()) {
            Log.e(TAG, "init() --- classifyCount = " + classifyCount + ", threadId = " +  Thread.currentThread().getId());
        }
        // The current group, together with ip, is serialised into the text that buildHeaders()
        // compresses into the request body.
        String logGroupsString =
                StsBeanUtil.classifyLogGroup(mapEventList.get(classifyCount - 1), ip);
        if (AliyunLog.sharedInstance().isLoggingEnabled()) {
            Log.e(TAG, "init() --- logGroupsString = " + logGroupsString);
        }
        try {
            if (!endpointString.trim().startsWith("http")) {
                endpointString = "https://" + endpointString.trim();
            } else {
                endpointString = endpointString.trim();
            }
            endpoint = new URI(endpointString);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Endpoint must be a string like "
                    + "'http://cn-****.log.aliyuncs.com'," + "or your cname like 'http://image.cnamedomain.com'!");
        }
        // buildHeaders() reads this field to choose the signing key, so it has to be set before
        // the headers are built below.
        this.credentialProvider = credentialProvider;

        // Redirects and OkHttp's own retry on connection failure are turned off, so repeated
        // attempts come only from run() and retryHandler.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // 始终按 endpoint 的主机名校验证书
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(
                                endpoint.getHost(), session);
                    }
                });

        // The dispatcher's limit of 5 governs asynchronous calls; run() sends with the synchronous
        // execute().
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(clientConfiguration.getMaxConcurrentRequest());

        builder.connectTimeout(clientConfiguration.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(clientConfiguration.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(clientConfiguration.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .dispatcher(dispatcher);

        // A proxy is used only when the configuration names both a host and a non-zero port.
        if (clientConfiguration.getProxyHost() != null
                && clientConfiguration.getProxyPort() != 0) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(clientConfiguration
                    .getProxyHost(), clientConfiguration.getProxyPort())));
        }

        maxRetryCount = clientConfiguration.getMaxErrorRetry();
        innerClient = builder.build();

        message = new RequestMessage();

        // The target log store is taken from the first event of the current group, and the whole
        // group is posted to it.
        PostLogRequest postLogRequest = new PostLogRequest(this.project, mapEventList.get(classifyCount - 1).get(0).logStore);
        // If either builder throws, the exception is only printed and run() still sends message
        // with whatever had been filled in.
        try {
            buildUrl(postLogRequest, message);
            buildHeaders(postLogRequest, message, logGroupsString);
        } catch (LogException e) {
            e.printStackTrace();
        }

        responseParser = new ResponseParsers.PostLogResponseParser();
        // The context binds the client to the request and carries the cancellation handler and
        // completed callback that run() consults.
        context = new ExecutionContext<>(innerClient, postLogRequest);
        if (this.completedCallback != null) {
            context.setCompletedCallback(completedCallback);
        }

        client = this.context.getClient();
    }

    private void buildUrl(PostLogRequest postLogRequest, RequestMessage message) throws LogException {
        if (postLogRequest == null || message == null) {
            throw new LogException("", "postLogRequest or requestMessage when buildUrl is not null", null, "");
        }
        String logStoreName = postLogRequest.mLogStoreName;
        String project = postLogRequest.mProject;
        String schema = endpoint.getScheme();
        // The endpoint's port, where it names one, stays in the URL.
        String host = endpoint.getAuthority();
        host = project + "." + host;
        String url = schema + "://" + host + "/logstores/" + logStoreName + "/shards/lb";
        message.url = url;
        message.method = HttpMethod.POST;
    }

    /**
     * Fills message with the compressed body and every header the log service checks, then signs
     * them. The body is compressed once and that same byte array backs the upload data,
     * Content-MD5 and Content-Length, while x-log-bodyrawsize gives the size before compression: a
     * 1000-byte payload compressing to 300 bytes yields Content-Length 300 and x-log-bodyrawsize
     * 1000.
     */
    private void buildHeaders(PostLogRequest postLogRequest, RequestMessage message, String logGroupSerialized) throws LogException {
        if (postLogRequest == null || message == null) {
            throw new LogException("", "postLogRequest or requestMessage when buildheaders is not null", null, "");
        }
        String logStoreName = postLogRequest.mLogStoreName;
        String project = postLogRequest.mProject;
        String logContentType = postLogRequest.logContentType;
        String host = endpoint.getHost();
        host = project + "." + host;
        Map<String, String> headers = message.headers;
        headers.put("x-log-apiversion", "0.6.0");
        headers.put("x-log-signaturemethod", "hmac-sha1");
        headers.put("x-log-compresstype", "deflate");
        headers.put("Content-Type", logContentType);
        // Date is one of the signed lines below, so it has to be in place before the canonical
        // string is built.
        headers.put("Date", Utils.GetMGTTime());
        headers.put("Host", host);
        try {
            byte[] input = logGroupSerialized.getBytes("UTF-8");
            byte[] output = Utils.GzipFrom(input);
            message.setUploadData(output);
            headers.put("Content-MD5", Utils.ParseToMd5U32(output));
            headers.put("Content-Length", String.valueOf(output.length));
            headers.put("x-log-bodyrawsize", String.valueOf(input.length));
        } catch (Exception e) {
            // Any encoding, compression or hashing failure becomes a LogException, which init()
            // only prints.
            throw new LogException("", "postLogRequest or requestMessage is not null", null, "");
        }

        // sign
        StringBuilder canonicalStringBuilder = new StringBuilder();
        canonicalStringBuilder.append("POST\n");
        canonicalStringBuilder.append(headers.get("Content-MD5") + "\n");
        canonicalStringBuilder.append(headers.get("Content-Type") + "\n");
        canonicalStringBuilder.append(headers.get("Date") + "\n");
        FederationToken federationToken = null;
        // With STS credentials the token and temporary key pair come from the provider's
        // federation token; with any other provider tempToken is empty and no token header is
        // sent.
        if (credentialProvider instanceof StsTokenCredentialProvider) {
            federationToken = ((StsTokenCredentialProvider) (credentialProvider)).getFederationToken();
        }
        String tempToken = federationToken == null ? "" : federationToken.getSecurityToken();
        if (tempToken != null && tempToken != "") {
            headers.put("x-acs-security-token", tempToken);
            canonicalStringBuilder.append("x-acs-security-token" + ":" + tempToken
                    + "\n");
        }
        canonicalStringBuilder.append("x-log-apiversion" + ":"
                + "0.6.0" + "\n");
        canonicalStringBuilder.append("x-log-bodyrawsize" + ":"
                + headers.get("x-log-bodyrawsize") + "\n");
        canonicalStringBuilder.append("x-log-compresstype" + ":" + "deflate"
                + "\n");
        canonicalStringBuilder.append("x-log-signaturemethod" + ":"
                + "hmac-sha1" + "\n");

        canonicalStringBuilder.append("/logstores/" + logStoreName + "/shards/lb");
        String canonicalString = canonicalStringBuilder.toString();
        // This placeholder survives only when the provider is neither STS nor plain key and
        // secret; init() always installs an STS provider.
        String signature = "---initValue---";
        /**
         * 通过申请到的临时账号签名
         */
        if (credentialProvider instanceof StsTokenCredentialProvider) {
            signature = Utils.sign(federationToken.getTempAK(), federationToken.getTempSK(),
                    canonicalString);
            /**
             * 通过真实的accesskeyId和accesskeysecret签名
             */
        } else if (credentialProvider instanceof PlainTextAKSKCredentialProvider) {
            signature = Utils
                    .sign(((PlainTextAKSKCredentialProvider) credentialProvider).getAccessKeyId(),
                            ((PlainTextAKSKCredentialProvider) credentialProvider)
                                    .getAccessKeySecret(), canonicalString);
        }
        // 日志中不输出安全令牌
        String loggedContent = TextUtils.isEmpty(tempToken) ? canonicalString
                : canonicalString.replace(tempToken, "******");
        SLSLog.logDebug("signed content: " + loggedContent + "   \n --------- " + "  signature: "
                + signature, false);

        // Authorization carries the signature that Utils.sign() produced from the chosen key pair
        // and the canonical string.
        headers.put("Authorization", signature);
        headers.put("User-Agent", VersionInfoUtils.getUserAgent());
    }

    /**
     * Keeps only the first ONCE_UPLOAD_MAX entries: 250 stored events give a new array holding the
     * first 100, while 40 events come back as the same array without copying.
     */
    private String[] getUploadData(String[] storedEvents) {
        if (storedEvents.length > ONCE_UPLOAD_MAX) {
            String[] uploadData = new String[ONCE_UPLOAD_MAX];
            System.arraycopy(storedEvents, 0, uploadData, 0, ONCE_UPLOAD_MAX);
            return uploadData;
        } else {
            return storedEvents;
        }
    }

    /**
     * Runs the upload loop: each pass rebuilds state through init(), sends one request, then moves
     * to the next group, retries or ends. It returns when init() throws, when the task is
     * cancelled before sending, after the last group succeeds, or when retryHandler gives up; only
     * the last two reach the completed callback, as onSuccess or onFailure.
     */
    @Override
    public void run() {
        while (true) {
            try {
                init();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Request.Builder builder = null;
            Request request = null;
            byte[] responseContent = null;
            Call call = null;
            Response response = null;
            LogException exception = null;
            Result result = null;
            try {
                SLSLog.logDebug("[call] - ");

                // Checked before the request is built, so a cancelled task sends nothing and
                // returns without calling either callback.
                if (context.getCancellationHandler().isCancelled()) {
                    return;
                }

                builder = new Request.Builder().url(message.url);

                // 设置header
                for (String key : message.getHeaders().keySet()) {
                    builder = builder.addHeader(key, message.getHeaders().get(key));
                }

                // 设置http method和body
                String contentType = message.getHeaders().get("Content-Type");
                // buildUrl() always sets POST, so the POST branch, normally with the compressed
                // upload data as body, is the one taken.
                switch (message.getMethod()) {
                    case POST:
                    case PUT:
                        Utils.assertTrue(contentType != null, "Content type can't be null when upload!");
                        if (null != message.getUploadData()) {
                            builder = builder.method(message.getMethod().toString(),
                                    new DataRequestBody(message.getUploadData(), contentType));
                        } else if (null != message.getUploadFilePath()) {
                            builder = builder.method(message.getMethod().toString(),
                                    new DataRequestBody(new File(message.getUploadFilePath()), contentType));
                        } else if (null != message.getUploadInputStream()) {
                            builder = builder.method(message.getMethod().toString(),
                                    new DataRequestBody(message.getUploadInputStream(), message.getReadStreamLength(), contentType));
                        } else {
                            // With no body source set, an empty body is sent, since OkHttp refuses
                            // POST and PUT requests that have no body.
                            builder = builder.method(message.getMethod().toString(),
                                    RequestBody.create(null, new byte[0]));
                        }
                        break;
                    case GET:
                        builder = builder.get();
                        break;
                    case HEAD:
                        builder = builder.head();
                        break;
                    case DELETE:
                        builder = builder.delete();
                        break;
                }

                // 构建请求
                request = builder.build();

                call = client.newCall(request);

                // The call is handed to the cancellation handler before the blocking execute();
                // after the try block, either the call's own cancelled state or the handler's flag
                // marks the attempt as cancelled.
                context.getCancellationHandler().setCall(call);
                response = call.execute();

                Map<String, List<String>> headers = response.headers().toMultimap();

                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("response:---------------------\n");
                sBuilder.append("response code : " + response.code() + " for url : "
                        + request.url() + "\n");

                // response body
                responseContent = response.body().bytes();

                if (responseContent != null && responseContent.length > 0) {
                    sBuilder.append("response body : " + new String(responseContent, "utf-8") + "\n");
                } else {
                    sBuilder.append("response body is null \n");
                }
                // response header
                for (String headKey : headers.keySet()) {
                    sBuilder.append("responseHeader [" + headKey + "]: ");
                    // Only the first value of each response header is logged.
                    sBuilder.append(headers.get(headKey).get(0) + "\n");
                }

                SLSLog.logDebug(sBuilder.toString());

            } catch (Exception e) {
                // Local Exception
                SLSLog.logError("Encounter local execpiton: " + e.toString());
                if (SLSLog.isEnableLog()) {
                    e.printStackTrace();
                }
                // Any local failure, from building the request through reading the body, becomes a
                // LogException with no response code, and response may still be null at this
                // point.
                exception = new LogException("", e.getMessage(), e.getCause(), "");
            }

            // Cancellation replaces any exception from the try block, so even a successful
            // response then skips the success handling below and goes to retry handling.
            if ((call != null && call.isCanceled()) || context.getCancellationHandler().isCancelled()) {
                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                    Log.e(TAG, "init() --- call is cancel");
                }
                exception = new LogException("", "Task is cancelled!", "");
                exception.canceled = true;
            }

            // The server's Date header updates the SDK's stored server time; a missing or
            // unparsable header is ignored.
            if (response != null) {
                String responseDateString = response.header("Date");
                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                    Log.e(TAG, "init() --- responseDateString = " + responseDateString);
                }
                try {
                    long serverTimeMiliseconds = DateUtil.parseRfc822Date(
                            responseDateString).getTime();
                    DateUtil.setCurrentServerTime(serverTimeMiliseconds);
                } catch (Exception ex) {
                }
            }

            // Reached only with a response in hand, because every path that leaves response null
            // also sets exception.
            if (exception == null) {
                int responseCode = response.code();
                String requestId = response.header("x-log-requestid");

                if (TextUtils.isEmpty(requestId)) {
                    requestId = "no request id";
                }

                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                    Log.e(TAG, "init() --- responseCode = " + responseCode);
                }
                // A 200 completes the current group: the retry count resets and classifyCount
                // moves to the next lower index, so with 3 groups the sends use indexes 2, 1 and 0
                // and classifyCount ends at 0.
                if (responseCode == 200) { // 如果正常处理
                    currentRetryCount = 0;
                    classifyCount--;
                    if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                        Log.e(TAG, "init() --- 2 classifyCount = " + classifyCount);
                    }
                    // More groups remain; a parsed result makes the end of the loop skip retry
                    // handling and start the next pass, which sends the next group without
                    // touching the store.
                    if (classifyCount > 0) { // 还有分组数据待上传
                        try {
                            result = responseParser.parse(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (classifyCount == 0) {
                        // The batch's events are removed only after the last group succeeds, so a
                        // failure partway leaves all of them in the store, including groups
                        // already sent.
                        countlyStore.removeConnections(uploadStoredEvents);// 移除已经捞出来的事件
                        try {
                            result = responseParser.parse(response);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Exceptions thrown by the success callback are caught here and do not
                        // escape run().
                        if (context.getCompletedCallback() != null) {
                            try {
                                context.getCompletedCallback().onSuccess(context.getRequest(),
                                        result);
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else {
                    if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                        Log.e(TAG, "init() --- responseCode is not 200");
                    }
                    // A generic LogServerError is built first and replaced when the body has
                    // details: a JSON object with both errorCode and errorMessage supplies those
                    // fields, any other body is put into the message as raw text, and a body that
                    // cannot be parsed keeps the generic error.
                    String errorMsg = "Response code:" + String.valueOf(responseCode);
                    errorMsg += "\nMessage: internal error";
                    exception = new LogException("LogServerError", errorMsg, requestId);
                    exception.responseCode = responseCode;
                    if (responseContent != null && responseContent.length > 0) {
                        String errorContentString;
                        try {
                            errorContentString = new String(responseContent, "utf-8");
                            JSONObject errorJsonObject = JSON.parseObject(errorContentString);
                            if (errorJsonObject != null
                                    && errorJsonObject.containsKey("errorCode")
                                    && errorJsonObject.containsKey("errorMessage")) {
                                String errorCodeString = errorJsonObject
                                        .getString("errorCode");
                                String errorMessage = errorJsonObject
                                        .getString("errorMessage");
                                exception = new LogException(errorCodeString,
                                        errorMessage, requestId);
                                exception.responseCode = responseCode;
                                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                                    Log.e(TAG, "init() --- responseCode is not 200, 1 responseCode = " + responseCode);
                                }
                            } else {
                                String errorMsge = "Response code:" + String.valueOf(responseCode);
                                errorMsge += "\nMessage:" + errorContentString;
                                exception = new LogException("LogServerError", errorMsge, requestId);
                                exception.responseCode = responseCode;
                                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                                    Log.e(TAG, "init() --- responseCode is not 200, 2 responseCode = " + responseCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // A null result means the attempt failed or its response could not be parsed;
            // retryHandler weighs exception and currentRetryCount to choose between retrying,
            // retrying after a time-skew fix, or giving up.
            if (result == null) {
                RetryType retryType = retryHandler.shouldRetry(exception, currentRetryCount);
                SLSLog.logError("[run] - retry, retry type: " + retryType);
                if (retryType == RetryType.RetryTypeShouldRetry) {
                    // A 401 blanks the stored credentials so the next init() fetches new ones, and
                    // sets currentRetryCount to 2 instead of incrementing it.
                    if (response != null && response.code() == 401) {// 修改权限了，需要重新申请stsbean
                        currentRetryCount = 2;
                        mSaveAndReadSettings.setStsStringArray("", "", "", 0, 0);
                    } else {
                        currentRetryCount++;
                    }
                } else if (retryType == RetryType.RetryTypeShouldFixedTimeSkewedAndRetry) {
                    // The server's Date value is written into message's Date header before the
                    // loop starts another pass.
                    if (response != null) {
                        message.getHeaders().put("Date",
                                response.header("Date"));
                    }
                    currentRetryCount++;
                    continue;
                } else {
                    // Giving up reports the exception to the callback and ends the task; events
                    // not yet removed stay in the store for a later run.
                    if (context.getCompletedCallback() != null) {
                        context.getCompletedCallback().onFailure(context.getRequest(),
                                exception);
                    }
                    if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                        Log.e(TAG, "init() --- classifyCount 1 = " + classifyCount + ", threadId = " +  Thread.currentThread().getId() + " end");
                    }
                    return;
                }
            } else if (classifyCount == 0) {
                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                    Log.e(TAG, "init() --- classifyCount 2 = " + classifyCount + ", threadId = " +  Thread.currentThread().getId() + " end");
                }
                return;
            }
        }
    }

    /**
     * Request body that streams from whichever of a file, a byte array or an input stream its
     * constructor received, with the length fixed up front and reported by contentLength().
     */
    class DataRequestBody extends RequestBody {

        /**
         * Upper bound on the bytes read per step in writeTo(); the sink is flushed after each
         * step.
         */
        private static final int SEGMENT_SIZE = 2048;

        private String contentType;
        private File file;
        private byte[] data;
        private InputStream inputStream;
        private long contentLength;

        public DataRequestBody(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
            this.contentLength = file.length();
        }

        public DataRequestBody(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
            this.contentLength = data.length;
        }

        /**
         * The caller supplies the length; writeTo() stops after that many bytes even if the stream
         * holds more.
         */
        public DataRequestBody(InputStream inputStream, long length, String contentType) {
            this.inputStream = inputStream;
            this.contentType = contentType;
            this.contentLength = length;
        }

        @Override
        public MediaType contentType() {
            // MediaType.parse() returns null for a string it cannot parse, and the body then
            // reports no content type.
            return MediaType.parse(contentType);
        }

        @Override
        public long contentLength() throws IOException {
            return contentLength;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The source is picked in file, array, stream order, which matches the single field
            // the constructor set.
            Source source = null;
            if (file != null) {
                source = Okio.source(file);
            } else if (data != null) {
                source = Okio.source(new ByteArrayInputStream(data));
            } else if (this.inputStream != null) {
                source = Okio.source(this.inputStream);
            }
            long total = 0;
            long read = 0;
            // 分段写出，每段最多 SEGMENT_SIZE 字节
            while (total < contentLength && (read = source.read(sink.buffer(), Math.min(contentLength - total, SEGMENT_SIZE))) != -1) {
                total += read;
                sink.flush();
            }
            // Closing the source also closes the stream passed to the third constructor, so that
            // stream is spent after one successful write.
            if (null != source) {
                source.close();
            }
        }

    }
}
