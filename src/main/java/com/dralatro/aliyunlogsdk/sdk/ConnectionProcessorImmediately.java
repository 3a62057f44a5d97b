/*
 * Sends one batch of events to the server at once, on whatever thread runs it, and reports the
 * outcome through an optional listener. run() needs a device id first, turns the event list into a
 * JSON payload with Util.getData, then gzips, Base64-encodes and URL-encodes it.
 * urlConnectionForEventData posts that payload as a "data=" form body. Success needs both a 2xx
 * status and an "ok" field equal to 1 in the JSON response body. Every failure path calls onFail,
 * and three of them also call addEventToStore, whose body is empty.
 */
package com.dralatro.aliyunlogsdk.sdk;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionProcessorImmediately implements Runnable {
    /**
     * Both timeouts are 30000 ms, that is 30 seconds each for connecting and for reading.
     */
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;

    private final CountlyStore store_;
    private final String serverURL_;
    private final DeviceId deviceId_;
    private final SSLContext sslContext_;
    private final AliyunLog.IRecordEventListener listener_;
    private ArrayList<Event>    eventList_;

    ConnectionProcessorImmediately(final String serverURL, final CountlyStore store,
                                   final DeviceId deviceId, final SSLContext sslContext, ArrayList<Event> list, AliyunLog.IRecordEventListener listener) {
        serverURL_ = serverURL;
        store_ = store;
        deviceId_ = deviceId;
        sslContext_ = sslContext;
        eventList_ = list;
        listener_ = listener;

        // On API levels below 8, keep-alive is turned off through a process-wide system property,
        // so it affects every HttpURLConnection in the app and not only this one.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * The body is written before the connection is returned, so the request is already under way
     * when the caller receives it; the caller still has to read the response and disconnect.
     * eventData is appended raw after "data=", so it must already be URL-encoded.
     */
    URLConnection urlConnectionForEventData(final String eventData)
            throws IOException {
        final String urlStr = serverURL_;
        final String postBody = "data=" + eventData;

        final URL url = new URL(urlStr);

        final HttpURLConnection conn;
        // Without pinned certificates the connection is opened normally. With them, the cast to
        // HttpsURLConnection requires an https URL and a non-null sslContext_, whose socket
        // factory applies the pinning.
        if (AliyunLog.publicKeyPinCertificates == null) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            final HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setSSLSocketFactory(sslContext_.getSocketFactory());
            conn = c;
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
        conn.setReadTimeout(READ_TIMEOUT_IN_MILLISECONDS);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        final OutputStream os = conn.getOutputStream();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(postBody);
        writer.flush();
        writer.close();
        os.close();

        return conn;
    }

    @Override
    public void run() {
        // Without a device id nothing is sent; the listener is told of the failure instead.
        if (deviceId_.getId() == null) {
            if (listener_ != null) {
                listener_.onFail();
            }
            addEventToStore();

            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.i("AliyunLog", "No Device ID available yet, skipping request ");
            }
            return;
        }

        // Each event is serialised separately by getEventStringArray before Util.getData builds
        // the payload; a null result ends the run with onFail only.
        JSONObject js = Util.getData(getEventStringArray(eventList_), deviceId_);
        if (null == js) {
            if (listener_ != null) {
                listener_.onFail();
            }
            return;
        }

        String eventData = "";
        InputStream responseStream = null;
        try {
            // The order matters: the JSON is gzipped, then Base64 DEFAULT (which wraps lines)
            // turns the bytes into text, then URL encoding protects '+', '/', '=' and newlines
            // inside the form body.
            byte[] compressedData = MessageGZIP.compressToByte(js.toString(), "UTF-8");
            eventData = Base64.encodeToString(compressedData, Base64.DEFAULT);
            eventData = URLEncoder.encode(eventData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (listener_ != null) {
                listener_.onFail();
            }

            e.printStackTrace();
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.i("AliyunLog", "ConnectionProcessorImmediately --- run() URLEncoder eventData error ! ");
            }
            return;
        }
        URLConnection conn = null;
        try {
            conn = urlConnectionForEventData(eventData);
            // The output stream was already opened in urlConnectionForEventData, so the connection
            // exists and connect() has no further effect here.
            conn.connect();

            // For an HTTP status of 400 or above, getInputStream throws, so those responses end in
            // the catch block rather than in the status check below.
            responseStream = new BufferedInputStream(conn.getInputStream());

            final ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
            // The whole response body is read into memory one byte at a time before it is parsed.
            for (int b; (b = responseStream.read()) != -1; ) {
                buf.write(b);
            }

            // By default assume success for non-http requests since the connection
            // won't give us access to the response code.
            boolean success = true;
            if (conn instanceof HttpURLConnection) {
                final int responseCode = ((HttpURLConnection) conn).getResponseCode();
                success = responseCode >= 200 && responseCode < 300;
                if (!success) {
                    if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                        Log.w("AliyunLog", "HTTP error response code was " + responseCode + " from " +
                                "submitting event data: " + eventData);
                    }
                }
            }
            if (success) {
                // Even with an HTTP success response code the server reports
                // the actual result through the "ok" field of the response body.
                final JSONObject response = new JSONObject(buf.toString("UTF-8"));
                // optInt gives 0 when "ok" is missing or not a number, so a body without the field
                // counts as a failure. A body that is not JSON makes the constructor above throw,
                // which is handled in the catch.
                if (response.optInt("ok") != 1) {
                    success = false;
                    if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                        Log.w("AliyunLog", "Response from AliyunLog server did not report success, it was: " +
                                buf.toString("UTF-8"));
                    }
                }
                if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                    Log.d("AliyunLog", "ConnectionProcessorImmediately ---run() --- responseData = " + buf.toString("UTF-8"));
                }
            }

            if (success) {
                if (listener_ != null) {
                    listener_.onSuccess();
                }
            } else {
                if (listener_ != null) {
                    listener_.onFail();
                }
                addEventToStore();
            }
        } catch (final Exception e) {
            if (AliyunLog.sharedInstance().isLoggingEnabled()) {
                Log.w("AliyunLog", "ConnectionProcessorImmediately --- Got exception while trying to submit event data: " + eventData, e);
            }

            if (listener_ != null) {
                listener_.onFail();
            }
            addEventToStore();
        } finally {
            // The response stream is closed and the connection released whatever the outcome; an
            // error while closing is ignored.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (final IOException e) {

                }
            }

            if (conn != null && conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    String getServerURL() {
        return serverURL_;
    }

    CountlyStore getCountlyStore() {
        return store_;
    }

    DeviceId getDeviceId() {
        return deviceId_;
    }

    /**
     * Each event becomes its own one-element JSON array, so a list of two events gives two strings
     * of the form "[{...}]". An empty list gives an empty array.
     */
    String[] getEventStringArray(ArrayList<Event> list)
    {
        int num = list.size();
        String[] arr = new String[num];
        for (int i = 0; i < num; ++ i)
        {
            Event event = list.get(i);

            JSONArray js = new JSONArray();
            js.put(event.toJSON());

            arr[i] = js.toString();
        }

        return arr;
    }

    /**
     * Called on several failure paths; the body is empty, so nothing is kept for a retry.
     */
    private void addEventToStore()
    {
    }
}
