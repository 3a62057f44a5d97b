/*
 * Turns the update server's reply into a listener callback. The reply text is parsed with Gson
 * into an UpdateInfoBean, and an empty reply or a failed parse reports error 4. When the bean
 * names a file, a copy already in the download folder whose MD5 matches the bean's leads to
 * fileExist, and anything else leads to needUpdate. The listener, the cancellation flag, the
 * folder and the preset file name all come from BaseCheck.
 */
package com.dralatro.store.AppUpdate;

import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

public class ReCheckUpdate extends BaseCheck {
    private static final String TAG = "RCheckUpdate";

    private static final boolean TEST = false;

    private String updateUrl = "";

    /** The update server: the setting "dralatro.update.server". */
    public static String BASE_URL = System.getProperty("dralatro.update.server", "http://update-server.example");

    public ReCheckUpdate(String url, String filePath, String fileName) {
        super(url, filePath, fileName);
    }

    public ReCheckUpdate(String url, String filePath) {
        this(url, filePath, null);
    }

    @Override
    public void doCheck(String result) {

        UpdateInfoBean updateInfo = null;

        if (result != null) {

            try {
                Gson gson = new Gson();
                updateInfo = gson.fromJson(result, UpdateInfoBean.class);
                // A null bean makes this toString throw, so that case lands in the catch below and
                // also reports 4.
                Log.i(TAG, "doCheck: updateInfo=" + updateInfo.toString());
            } catch (Exception e) {
                if (!isCancel()) {
                    if (!Utils.isNull(getListener())) {
                        getListener().onError(4);
                    }
                }
                return;
            }

            // A reply without a file (no newer version, or the server's error) ends in onError
            // with the server's code.
            String fileUrl = Utils.isNull(updateInfo) ? null : updateInfo.getFile();
            if (fileUrl != null && !fileUrl.equals("")) {
                String fileName = Utils.getFileNameFromUrl(fileUrl, getFileName());
                File localFile = new File(getFilePath(), fileName);
                boolean needDownload = true;

                if (!Utils.isNull(localFile) && localFile.exists() && localFile.isFile()) {
                    // An unreadable file hashes to "md5bad", which fails to match any real digest,
                    // so the file is downloaded again.
                    String localMd5 = Utils.MD5Hex(localFile);
                    if (updateInfo.getMd5().equals(localMd5)) {
                        needDownload = false;
                        if (!isCancel()) {
                            if (!Utils.isNull(getListener())) {
                                getListener().fileExist(updateInfo);
                            }
                        }
                    }
                }

                if (needDownload) {
                    if (!isCancel()) {
                        if (!Utils.isNull(getListener())) {
                            getListener().needUpdate(updateInfo);
                        }
                    }
                }

            } else {
                int error = 3;
                if (!Utils.isNull(updateInfo)) {
                    error = updateInfo.getErrorcode();
                }
                Log.e(TAG, "error=" + error);
                if (!Utils.isNull(getListener())) {
                    getListener().onError(error);
                }
            }
        } else {
            // A null result is logged as a network error and reported with the same code 4 as an
            // unparsable reply.
            Log.e(TAG, "ERROR_NET=");
            if (!Utils.isNull(getListener())) {
                getListener().onError(4);
            }
        }
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
