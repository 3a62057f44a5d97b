/*
 * Records one utterance, sends it to a remote scoring service, and reports a JSON result to a
 * listener. start() saves the reference text and record path and starts the recorder. The
 * recorder's back-VAD or completion callback then runs eval, which drops cancelled or too-short
 * recordings and otherwise calls sentEval or wordEval according to the command name. Those build a
 * multipart POST of audio, JSON parameters and an sn value, send it asynchronously, and map the
 * server reply, or any failure, into the result passed to onResult. A separate MediaPlayer plays
 * files on request, and onDestroy tears down the recorder, the pending call and the player.
 */
package com.dralatro.dsl_engine;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.czt.mp3recorder.WavFileReader;
import com.czt.mp3recorder.util.LameUtil;
import com.google.gson.Gson;
import com.dralatro.vad.record.VadRecorder;
import com.dralatro.vad.util.WavUtil;
import com.dralatro.utils.ToastUtil;
import com.xs.BaseSingEngine;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DslEngine {
    private final String TAG = "DslEngine";

    /**
     * Owns recording and voice detection; the callbacks set in the constructor drive evaluation.
     */
    private final VadRecorder mVadRecorder;
    private Context mContext;
    private MediaPlayer mMediaPlayer ;
    /**
     * Latest enqueued scoring request, kept only so onDestroy can cancel it.
     */
    private Call mRbEvalCall;
    private BaseSingEngine.ResultListener mResultListener;
    private int mCurIndex;
    /**
     * Set together by start() and read by eval; mRecordPathBak also serves as a cancel flag, which
     * cancel() clears while mRecordPath keeps the file path.
     */
    private String mCurText, mRecordPath, mRecordPathBak;
    /**
     * Selects both the recording time limit and the endpoint, "sentEval" or "wordEval"; any other
     * name still records, but eval sends nothing.
     */
    private String mCmdName;
    /**
     * 是否使用音素化
     */
    @Deprecated
    private boolean mOpenPhoneme;

    /**
     * Builds the player and recorder and wires their callbacks; frontVadTime and backVadTime reach
     * the recorder only when isOpenVad is true.
     */
    public DslEngine(Context context, String strCmd, final boolean isOpenVad, final int frontVadTime, final int backVadTime) {
        mContext = context.getApplicationContext();
        mCmdName = strCmd;

        mMediaPlayer = new MediaPlayer();
        // Playback starts as soon as preparation is reported, so playWithInterrupt only has to
        // prepare.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mMediaPlayer.stop();
                if(mResultListener != null){
                    mResultListener.onPlayCompeleted();
                }
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // the completion listener and the listener still gets onPlayCompeleted.
                return false;
            }
        });

        mVadRecorder = new VadRecorder();

        if (isOpenVad) {
            mVadRecorder.setVadEnable(true);
            mVadRecorder.setFrontVad(frontVadTime);
            mVadRecorder.setBackVad(backVadTime);
        } else {
            mVadRecorder.setVadEnable(false);
        }

        mVadRecorder.setOnAudioCallback(new VadRecorder.AudioCallback() {
            // On the recorder's front VAD callback the listener gets onFrontVadTimeOut and then an
            // errId 0 result with zeroed scores; no file is evaluated.
            @Override
            public void onFrontVad() {
                Log.i(TAG, "dev onFrontVad");

                ToastUtil.showToast(mContext, "请说大声一点哦！");

                if (mResultListener != null) {
                    mResultListener.onFrontVadTimeOut();
                }

                if (mResultListener != null) {
                    mResultListener.onResult(getErrorEncord(0, "请说大声一点哦！"));
                }
            }

            // Ends the recording the same way completion does, after an extra onBackVadTimeOut.
            @Override
            public void onBackVad() {
                Log.i(TAG, "dev onBackVad");
                if (mResultListener != null) {
                    mResultListener.onBackVadTimeOut();
                }
                this.eval();
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "dev onComplete");
                this.eval();
            }

            // A recorder failure yields an errId 0 result carrying the busy message, and the
            // recorded file is not evaluated.
            @Override
            public void onError(int code) {
                Log.i(TAG, "dev onError");
                ToastUtil.showToast(mContext, "录音忙，请稍后再试");

                if (mResultListener != null) {
                    mResultListener.onResult(getErrorEncord(0, "录音忙，请稍后再试"));
                }
            }

            // Shared end of a recording: onRecordStop first, then the cancel check, the length
            // check, and dispatch on mCmdName using the text and path saved by start().
            private void eval() {

                if (mResultListener != null) {
                    mResultListener.onRecordStop();
                }

                // 录音已被取消时不再评测
                if (TextUtils.isEmpty(mRecordPathBak)) {
                    return;
                }

                long duration = WavUtil.getWavFileDuration(mRecordPath);
                // A duration under 500, as WavUtil reports it, is rejected with an errId 0 result
                // instead of being uploaded.
                if (duration < 500) {
                    ToastUtil.showToast(mContext, "录音时间太短！");
                    if (mResultListener != null) {
                        mResultListener.onResult(getErrorEncord(0, "录音时间太短！"));
                    }
                } else {
                    if (TextUtils.equals(mCmdName, "sentEval")) {
                        sentEval(mCurText, mCurIndex, mRecordPath);
                    } else if (TextUtils.equals(mCmdName, "wordEval")) {
                        wordEval(mCurText, mCurIndex, mRecordPath);
                    }
                }
            }
        });

        Log.d("", "=====dev=============mResultListener==onReady==");

    }

    public String getCmdName() {
        return mCmdName;
    }

    public void setCmdName(String mCmdName) {
        this.mCmdName = mCmdName;
    }

    /**
     * A non-null listener receives onReady at once, so setting it again fires onReady again; null
     * silences every later callback.
     */
    public void setResultListener(BaseSingEngine.ResultListener listener) {
        mResultListener = listener;
        if (mResultListener != null) {
            mResultListener.onReady();
        }
    }

    /**
     * errId and error are always set, with a null or empty message stored as "". Only errid 0 also
     * gets a result whose overall, integrity, pron and fluency.overall are 0 and whose details are
     * empty, the same keys a sentence success carries. Other codes, such as -1, carry no result.
     * Exceptions while building are swallowed.
     */
    public JSONObject getErrorEncord(int errid, String err) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("errId", errid);
            jobj.put("error", TextUtils.isEmpty(err) ? "" : err);
            if (errid == 0) {
                jobj.put("errId", 0);
                JSONObject jResult = new JSONObject();
                jResult.put("overall", 0);
                jResult.put("integrity", 0);
                jResult.put("pron", 0);
                JSONObject jFluency = new JSONObject();
                jFluency.put("overall", 0);
                jResult.put("fluency", jFluency);
                jResult.put("details", new JSONArray());
                jobj.put("result", jResult);
            }
        } catch (Exception e) {
        }

        return jobj;
    }

    /**
     * Sentence scoring: params carry the reference text and fdetails 1, and the request goes to
     * the ensent path under SPEECH_URL.
     */
    private void sentEval(String text, int curIndex, String audioPath) {
        JSONObject jparams = new JSONObject();
        try {
            jparams.put("refText", text);
            jparams.put("fdetails", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recordings of 10 s or more are uploaded as MP3; shorter ones, or ones whose WAV can't be
        // opened, are uploaded as the original WAV.
        String uploadPath = dslWav2MP3(audioPath);

        String url = ConstantConfig.SPEECH_URL + "ensent";

        //定义请求信息
        RequestBody audio = RequestBody.create(MediaType.parse(EvalUtil.getMimeType(uploadPath)), new File(uploadPath));
        RequestBody params = RequestBody.create(MediaType.parse("application/json"), jparams.toString());
        String sn = EvalUtil.getSn();

        // Three form fields: the audio file under its own file name, the JSON params as an unnamed
        // part, and the sn string.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("audio", new File(uploadPath).getName(), audio)
                .addFormDataPart("params", null, params)
                .setType(MultipartBody.FORM)
                .addFormDataPart("sn", sn)
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // enqueue returns at once, and onResult from the callbacks below arrives off the main
        // thread.
        mRbEvalCall = NetUtils.getOkHttpClient(null).newCall(request);
        mRbEvalCall.enqueue(new Callback() {
            // A network failure is reported as errId 0 with the message, the same code a recording
            // error uses, so listeners see zeroed scores rather than a nonzero errId.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "dev---onFailure---");
                toast("网络开小差了哦，请稍后再试");
                if (mResultListener != null) {
                    mResultListener.onResult(getErrorEncord(0, "网络开小差了哦，请稍后再试"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String dralatroString = EngineUtils.getResponseBody(response);
                Log.i(TAG, "---onResponse---" + dralatroString);
                JSONObject jsonObject = new JSONObject();
                try {
                    // A reply that doesn't parse is an error (errId -1), not a score.
                    RbEnSentBean rbEnSentBean = new Gson().fromJson(dralatroString, RbEnSentBean.class);
                    // A reply with an error and no result is the server's error, not a score.
                    if (rbEnSentBean.errno != 0 || rbEnSentBean.result == null) {
                        // The code is the server's errno when nonzero; errno 0 with no result
                        // becomes -1. For errno 7, the listener gets errId 7 with errmsg as the
                        // message.
                        jsonObject = getErrorEncord(rbEnSentBean.errno != 0 ? rbEnSentBean.errno : -1, rbEnSentBean.errmsg);
                    } else {
                        jsonObject.put("errId", 0);
                        JSONObject jResult = new JSONObject();
                        // Server fields are renamed into the listener's shape: accuracy becomes
                        // pron, and fluency moves under fluency.overall.
                        jResult.put("overall", rbEnSentBean.result.overall);
                        jResult.put("integrity", rbEnSentBean.result.integrity);
                        jResult.put("pron", rbEnSentBean.result.accuracy);
                        JSONObject jFluency = new JSONObject();
                        jFluency.put("overall", rbEnSentBean.result.fluency);
                        jResult.put("fluency", jFluency);
                        jResult.put("details", rbEnSentBean.result.Items2JSONArray(rbEnSentBean.result.details));
                        jsonObject.put("result", jResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    jsonObject = getErrorEncord(-1, String.valueOf(e));
                }

                if (mResultListener != null) {
                    //eval-end
                    mResultListener.onResult(jsonObject);
                }
            }
        });


    }

    /**
     * Word scoring works like sentEval, except that params carry only refText, the path is enword,
     * and success is judged by isSuccess() together with a non-null result.
     */
    private void wordEval(String text, int curIndex, String audioPath) {
        JSONObject jparams = new JSONObject();
        try {
            jparams.put("refText", text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String uploadPath = dslWav2MP3(audioPath);

        String url = ConstantConfig.SPEECH_URL + "enword";

        //定义请求信息
        RequestBody audio = RequestBody.create(MediaType.parse(EvalUtil.getMimeType(uploadPath)), new File(uploadPath));
        RequestBody params = RequestBody.create(MediaType.parse("application/json"), jparams.toString());
        String sn = EvalUtil.getSn();

        MultipartBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("audio", new File(uploadPath).getName(), audio)
                .addFormDataPart("params", null, params)
                .setType(MultipartBody.FORM)
                .addFormDataPart("sn", sn)
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        mRbEvalCall = NetUtils.getOkHttpClient(null).newCall(request);
        mRbEvalCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "---onFailure---");
                toast("网络开小差了哦，请稍后再试");

                if (mResultListener != null) {
                    mResultListener.onResult(getErrorEncord(0, "网络开小差了哦，请稍后再试"));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String dralatroString = EngineUtils.getResponseBody(response);
                Log.i(TAG, "---onResponse---" + dralatroString);
                JSONObject jobj = new JSONObject();
                try {
                    RbEnWordBean rbEnWordBean = new Gson().fromJson(dralatroString, RbEnWordBean.class);
                    if (!rbEnWordBean.isSuccess() || rbEnWordBean.result == null) {
                        // Same code choice as for sentences: a nonzero errno passes through,
                        // otherwise -1.
                        jobj = getErrorEncord(rbEnWordBean.errno != 0 ? rbEnWordBean.errno : -1, rbEnWordBean.errmsg);
                    } else {
                        jobj.put("errId", 0);
                        JSONArray jArray = new JSONArray();
                        JSONObject jWord = new JSONObject();
                        // Only the first detail item is used. With no details the single word
                        // entry holds just an empty stress array, and overall still comes from
                        // result.
                        if (rbEnWordBean.result != null && rbEnWordBean.result.details != null && rbEnWordBean.result.details.size() > 0) {
                            jWord.put("score", rbEnWordBean.result.details.get(0).score);
                            jWord.put("char", rbEnWordBean.result.details.get(0).text);
                            jWord.put("phone", rbEnWordBean.result.Items2JSONArrayPhon(rbEnWordBean.result.details.get(0).phone));
                        }
                        jWord.put("stress", new JSONArray());
                        jArray.put(jWord);

                        JSONObject jResult = new JSONObject();
                        jResult.put("overall", rbEnWordBean.result.overall);
                        jResult.put("details", jArray);
                        jobj.put("result", jResult);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    jobj = getErrorEncord(-1, String.valueOf(e));
                }

                if (mResultListener != null) {
                    //eval-end
                    mResultListener.onResult(jobj);


                }
            }
        });


    }

    /**
     * 录音时长不短于10s时，把wav变成 mp3；转换失败则返回原wav路径
     *
     * @param wavFilePath
     * @return
     */
    public String dslWav2MP3(String wavFilePath) {
        // getWavDuration returns milliseconds, or -1 when the file can't be read, so unreadable
        // files also skip conversion and are returned unchanged.
        if (getWavDuration(wavFilePath) < 10000) {// 10s,这种短录音就不压缩了吧
            return wavFilePath;
        }
        // Every ".wav" in the path is replaced, so the MP3 lands beside the WAV with the same base
        // name; for example, a.wav becomes a.mp3.
        String targePath = wavFilePath.replace(".wav",".mp3");
        WavFileReader reader = new WavFileReader();
        try {
            // The MP3 path is returned whenever the WAV opened; if openFile returns false or
            // throws IOException, the WAV path is returned instead.
            if (reader.openFile(wavFilePath)) {
                LameUtil.convert(wavFilePath, targePath, reader.getmWavFileHeader().getmSampleRate());
                Log.d("", getWavDuration(wavFilePath) + "=======dev========dslWav2MP3======" + targePath);
                return targePath;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally runs after the return value is chosen, on every path.
                reader.closeFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wavFilePath;

    }

    /**
     * 获得wav文件播放时长, 返回毫秒值
     *
     * @param wavFilePath
     * @return
     */
    public long getWavDuration(String wavFilePath) {
        // Stays -1 when the source can't be set, the metadata has no duration, or parsing fails.
        long duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(wavFilePath);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                duration = Long.parseLong(durationText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Always returns true. A missing network only shows a toast: recording still starts, and
     * recorder failures are swallowed, so onBegin fires even when nothing records. Setting both
     * path fields here also re-arms evaluation after a cancel().
     */
    public boolean start(String text, int curIndex, String audioPath, boolean isPhoneme) {
        try {
            if (!isNetworkAvailable(mContext)) {

                ToastUtil.showToast(mContext, "网络开小差了哦，请检查一下网络！");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCurText = text;
        mCurIndex = curIndex;
        mRecordPath = audioPath;
        mRecordPathBak = audioPath;
        mOpenPhoneme = isPhoneme;

        try {
            if (TextUtils.equals(mCmdName, "sentEval")) {
                // Sentences get the longer limit, 38000 against 18000 for words; any other command
                // name leaves the recorder's limit as it was.
                mVadRecorder.setRecordTimeOut(38000);
            } else if (TextUtils.equals(mCmdName, "wordEval")) {
                mVadRecorder.setRecordTimeOut(18000);
            }
            mVadRecorder.start(mRecordPath);
        } catch (Exception e) {
        }

        if (mResultListener != null) {
            mResultListener.onBegin();
        }

        return true;
    }

    /**
     * Unlike cancel(), this leaves mRecordPathBak set, so if the recorder then reports completion,
     * eval still uploads the file.
     */
    public void stop() {
        try {
            mVadRecorder.stop();
        } catch (Exception e) {
        }

        if (mResultListener != null) {
            mResultListener.onRecordStop();
        }
    }

    /**
     * Stops recording without scoring; a request that is already enqueued is not cancelled here.
     */
    public void cancel() {
        try {
            mVadRecorder.stop();
        } catch (Exception e) {

        }
        mRecordPathBak = null; //放此处，是确保mVadRecorder.stop() 调用后不执行其回调onBackVad或onComplete。
    }

    public void playWithInterrupt(String filePath) {
        try {
            // reset drops whatever the player held, so a file that is already playing is
            // interrupted and a new source can be set from any state.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();

        } catch (Exception e) {
            // A file that can't be played ends as a failed playback does: completed.
            if (mResultListener != null) {
                mResultListener.onPlayCompeleted();
            }
        }
    }

    public void stopPlayBack() {
        try {
            // stop throws from states such as idle; that exception, and a null player after
            // onDestroy, is swallowed.
            mMediaPlayer.stop();
        } catch (Exception e) {

        }
    }

    public void delete(){

    }

    /**
     * Releases everything in turn, each step guarded so that one failure doesn't skip the rest,
     * and stops the recorder before destroying it. Afterwards the player is null, so
     * playWithInterrupt falls into its catch and reports onPlayCompeleted.
     */
    public void onDestroy() {
        try {
            mVadRecorder.stop();
        } catch (Exception e) {

        }
        try {
            mVadRecorder.destroy();
        } catch (Exception e) {

        }
        try {
            if (mRbEvalCall != null)
                mRbEvalCall.cancel();
        } catch (Exception e) {

        }

        try {
            mMediaPlayer.stop();
        } catch (Exception e) {

        }

        try {
            mMediaPlayer.release();
        } catch (Exception e) {

        }

        mMediaPlayer = null;

    }

    /** OkHttp calls back on its own threads; toasts are shown from the main one. */
    private void toast(String message) {
        new Handler(Looper.getMainLooper()).post(() -> ToastUtil.showToast(mContext, message));
    }

    /**
     * Checks Wi-Fi first, then mobile, and counts CONNECTING as available as well as CONNECTED; a
     * missing manager, missing network info or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                // 获取网络连接管理的对象
                NetworkInfo.State gprs = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() : NetworkInfo.State.DISCONNECTED;
                NetworkInfo.State wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : NetworkInfo.State.DISCONNECTED;
                // 判断为wifi

                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
                    return true;
                }
                // 判断为gprs

                if (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }
}
