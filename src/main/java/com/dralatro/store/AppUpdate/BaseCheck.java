/*
 * Fetches an update-check reply over HTTP on whichever thread runs it and passes the result to a
 * subclass's doCheck. run opens a GET connection with ten-second connect and read timeouts. It
 * reads the whole body as UTF-8 only on HTTP 200, and leaves it null otherwise or when any
 * exception is thrown. cancel does not cut the request short; it only keeps doCheck from being
 * called once the fetch ends. The listener, file path and file name are held for subclasses, which
 * read them through the getters.
 */
package com.dralatro.store.AppUpdate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An update check: run() fetches the check URL and hands the reply's body, or null when there is
 * none, to doCheck, which tells the listener.
 */
public abstract class BaseCheck implements Runnable {
    private final String url;
    private final String filePath;
    private final String fileName;
    /**
     * Volatile because cancel is called from another thread than the one running run.
     */
    private volatile boolean cancel;
    private CheckListener listener;

    public interface CheckListener {
        void onError(int code);

        void needUpdate(Object result);

        void fileExist(Object result);
    }

    public BaseCheck(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public abstract void doCheck(String result);

    @Override
    public void run() {
        String body = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    body = out.toString("UTF-8");
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is read once, after the fetch, so a cancel during the request takes effect only
        // when the request ends.
        if (!cancel) {
            doCheck(body);
        }
    }

    public void cancel() {
        cancel = true;
    }

    public boolean isCancel() {
        return cancel;
    }

    public CheckListener getListener() {
        return listener;
    }

    public void setOnCheckListener(CheckListener listener) {
        this.listener = listener;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
