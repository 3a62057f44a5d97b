/*
 * Runs one recitation attempt for a single work: it shows the text, fetches tutor audio, records
 * the user through the speech recognizer, scores the recognized text and hands the take to a pass
 * or failure screen. Content comes either from the intent or from requestContent, which also sets
 * the recording limit and enables Start. Checking Start runs a three-second countdown
 * (playStartAnim, then mAnimRunna, then startRecording). Unchecking Start, or reaching the limit
 * in mRunnable, calls stopRecording, after which the recognizer callbacks store the wav file and
 * the score. mAction, mTimerType and the rTime/rTempTime counters are shared by these steps, and a
 * single mRunnable chain on mHandler counts seconds for both recording and playback.
 */
package com.dralatro.recitesquare.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.dralatro.permission.PermissionUtil;
import com.dralatro.utils.StorageUtil;
import com.dralatro.recitesquare.AppConf;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Layout.PoemView;
import com.dralatro.recitesquare.Player.MyPlayer;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.ReciteSquareApp;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.Tools.RegexUtil;
import com.dralatro.recitesquare.compare.MyTextComparer;
import com.dralatro.recitesquare.module.api.CommonQueryMap;
import com.dralatro.recitesquare.module.api.ReciteApi;
import com.dralatro.recitesquare.module.data.ReciteWorkBean;
import com.dralatro.recitesquare.util.CommonUtilKt;
import com.dralatro.recitesquare.util.Helper;
import com.dralatro.recitesquare.util.ToastUtil;
import com.dralatro.recitesquare.util.Toasty;
import com.dralatro.recitesquare.voice.VoiceRecognizer;
import com.xs.utils.AiUtil;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import okhttp3.ResponseBody;

public class ReadActivity extends AppCompatActivity{

    private static final String TAG = "ReadActivity";

    /*
    获取系统电话服务。
    判断是否在通话过程中
     */
    private TelephonyManager telephonyManager;
    boolean isShowScoreDlg;
    boolean isResume;
    private AnimationDrawable ad;//一个开始录音的动画效果

    @BindView(R.id.txt_poem)
    PoemView rViewPoem;                 // 诗文内容
    @BindView(R.id.r_btn_listen)
    ToggleButton rBtnListen;     // 试听
    @BindView(R.id.layout_r_status)
    RelativeLayout layoutStatus;        // 试听、重录按钮的布局容器
    @BindView(R.id.record_time)
    TextView recordTime;                // 录音的时长
    @BindView(R.id.record_text_time)
    TextView recordTextTime;            // 录音时长文本
    @BindView(R.id.record_status)
    TextView rStatus;                   // 录音时的文本
    @BindView(R.id.r_btn_start)
    ToggleButton rBtnStart;      // 开始录音按钮
    @BindView(R.id.r_btn_submit)
    ImageButton rBtnSubmit;             // 提交按钮
    @BindView(R.id.r_tutor)
    ImageButton rTutor;                 // 导读按钮
    @BindView(R.id.read_start_anim)
    ImageView readStartAnim;       // 点击开始录音跳出的动画

    private Handler mHandler = null;
    private Runnable mRunnable = null;

    /**
     * Being static, this holds the value from the most recent onCreate, which reads it from the
     * intent.
     */
    private static Boolean haveContent = false;

    /**
     * Set from StorageUtil.checkSDCard(10) each time Start is checked; the countdown begins only
     * when it is true.
     */
    private boolean enoughSpace = true;

    /**
     * Chooses which counter mRunnable advances: TIMER_RECORDING advances rTime, and any other
     * value advances rTempTime up to rTime.
     */
    private int mTimerType = 0;//计时器类型：录音，播放
    private static final int TIMER_RECORDING = 1;
    private static final int TIMER_PLAYING = 2;

    /**
     * 0 means idle. stopRecording acts only in ACTION_RECORDING or ACTION_READY_RECORDING, and
     * onPause cancels the countdown only in ACTION_READY_RECORDING.
     */
    private int mAction = 0;

    private static final int ACTION_RECORDING = 1;
    private static final int ACTION_READY_RECORDING = 2;
    private static final int ACTION_PLAYING_TUTOR = 3;
    private static final int ACTION_PLAYING_RECORD = 4;

    /**
     * Replaced by the server's second count in requestContent. The timer unchecks Start once rTime
     * reaches this value.
     */
    private int RECORD_MAX_SECOND = 30;             // 最大时长
    /**
     * A take shorter than this is not refused; stopRecording only logs a warning.
     */
    private static final int RECORD_MIN_SECOND = 1; // 最小时长
    /**
     * Submit goes to PassActivity when rScore >= 70 and to FailureActivity otherwise. For example,
     * 70 passes and 69 fails.
     */
    private static final int VALUE_SCORE_PASS = 70; // 过关分

    private int rTime = 0;      // 录音时间
    private int rTempTime = 0;  // 播放时间
    private int rScore = 0;     // 测试分数
    private int lostWord = 0;       // 丢失的字

    /**
     * Counts finished pieces in downLoadTutor, empty pieces included. The tutor becomes playable
     * when it equals the number of pieces.
     */
    private int down_files = 0;
    private boolean can_play_tutor = false;
    private int load_tutor_failure = 0; // 0 is no error, 1 is no net error, 2 is reading is empty , 3 is other error.
    private MyPlayer myPlayer = null;

    private static final String DIR_CACHE = "tutor/"; // 文件路径

    /**
     * Set by onAsrStopRecord. Playback and submit do nothing unless it is non-null and the file
     * exists.
     */
    File mResCovertFile;    // 录音文件

    private Handler mAnimationHandler = null;
    private Runnable mAnimRunna = null;

    /**
     * Deserialized from the intent extra. requestContent fills its author, title, content, cover
     * and reading from the server.
     */
    private MResource resource; // 当前测试的资源

    /**
     * Shown after "/" beside the running counter while recording. The default matches the
     * 30-second default limit, and requestContent replaces it with the server value.
     */
    private String time = "00:30";

    private int[] cutPosition = null;

    boolean testcode = false;

    Boolean testcodeonlyoneres = true;   // for test
    Boolean testcodeonetime = true;       // for test

    /**
     * 语音识别对象
     */
    VoiceRecognizer voiceRecognizer = VoiceRecognizer.getInstance(
            ReciteSquareApp.INSTANCE);

    /**
     * Passing haveContent false makes onCreate fetch the text from the server when a network is
     * available, instead of using the text inside resource.
     */
    public static void actionStart(Context context, MResource resource, Boolean haveContent) {
        Intent intent = new Intent(context, ReadActivity.class);
        intent.putExtra("resource", resource);
        intent.putExtra("haveContent", haveContent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.activity_read);

        // Must run before clearRecordStatus and the rest of onCreate, since they touch the bound
        // views.
        ButterKnife.bind(this);

        Intent intent = getIntent();
        resource = (MResource) intent.getSerializableExtra("resource");
        haveContent = intent.getBooleanExtra("haveContent",false);

        // Resets both counters and mAction, and hides Listen and Submit until a take exists.
        clearRecordStatus();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A tutor already on disk for this id can be played at once. Otherwise Start is disabled
        // until content is ready, and when offline the failure code is set to 1 so a tutor tap
        // explains the missing network.
        if(resource != null && PoemView.existsSpeech(this,String.valueOf(resource.getId()))){
            can_play_tutor = true;
            rTutor.setEnabled(true);

        }
        else{
            rBtnStart.setEnabled(false);
            rTutor.setEnabled(false);
            can_play_tutor = false;
            if(!MyFactory.checkNetworkConnection(this)){
                load_tutor_failure = 1;
            }
        }

        // Without content and offline, nothing is fetched here.
        if(!haveContent) {
            if (MyFactory.checkNetworkConnection(this)) {
                requestContent();
            }
        }
        else {
            // When the content came with the intent, it is shown directly and the tutor is
            // downloaded only when it is not already on disk.
            if(resource != null){
                rBtnStart.setEnabled(true);
                rViewPoem.setTextMode(PoemView.MODE_CHANGE_COLOR);
                rViewPoem.setText(resource);
                if(!can_play_tutor){
                    downLoadTutor(resource.getReading());
                }
            }
        }

        // 计时器
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick first checks the network. Losing it ends the chain, disables Listen
                // and Submit, and unchecks Start, which reaches stopRecording(true) through
                // onCheckedChanged.
                if (!Helper.INSTANCE.isNetworkReachable(ReadActivity.this)) {
                    ReadActivity.this.removeTimer();
                    ReadActivity.this.rBtnStart.setChecked(false);
                    ReadActivity.this.rBtnListen.setEnabled(false);
                    ReadActivity.this.rBtnSubmit.setEnabled(false);
                    Toasty.showToast(ReadActivity.this, R.string.net_error2);
                    return;
                }

                // Recording tick. With a limit of 30, ticks 1 to 30 raise rTime to 30 and show
                // getTimeString(1000) up to getTimeString(30000). Tick 31 sees 30 >= 30, unchecks
                // Start and does not repost.
                if (mTimerType == TIMER_RECORDING) {
                    if (rTime >= RECORD_MAX_SECOND) {
                        rBtnStart.setChecked(false);
                        return;
                    }
                    String timeString = MyFactory.getTimeString(++rTime * 1000);
                    recordTime.setText(timeString);
                } else {
                    // Playback tick. It counts rTempTime up to the recorded length; with rTime 5
                    // it shows seconds 1 to 5, then unchecks Listen, which ends playback through
                    // stopPlay.
                    if (rTempTime >= rTime) {
                        rBtnListen.setChecked(false);
                        return;
                    }
                    String timeString = MyFactory.getTimeString(++rTempTime * 1000);
                    recordTime.setText(timeString);
                }
                // Reposting itself gives the one-second cadence. removeTimer breaks the chain by
                // removing the pending post.
                mHandler.postDelayed(this, 1000);
            }
        };
        // 倒计时动画结束后开始录音
        mAnimRunna = new Runnable() {
            @Override
            public void run() {
                // Posted by playStartAnim three seconds earlier; it hides the countdown image and
                // starts the real recording.
                Log.d(TAG, "run: 倒计时结束，开始录音");
                readStartAnim.setVisibility(View.GONE);
                startRecording();
            }
        };

        //如果录音没有允许
        if (!PermissionUtil.hasPermission(ReadActivity.this, android.Manifest.permission.RECORD_AUDIO)) {
            PermissionUtil.requestPermissions(ReadActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
        }


        if(!MyFactory.checkNetworkConnection(this)){
            ToastUtil.showToast(this, R.string.wrap_wrapper_no_net,true);
        }

        // Used by playRecord and stopPlayRecord for playing back the user's take; onDestroy
        // releases it.
        myPlayer = new MyPlayer();
    }

    /**
     * Builds the common query map plus resource_id, runs the request on the IO scheduler and
     * delivers the result on the main thread, so onNext can touch views. onError only logs and
     * shows a toast.
     */
    public void requestContent() {
        Map<String, Object> param = CommonQueryMap.INSTANCE.get();
        param.put("resource_id", resource.getId());
        ReciteApi.INSTANCE.getServer().requestWorkContent(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ReciteWorkBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ReciteWorkBean reciteWorkBean) {

                        // The server fields are copied into resource, so later steps such as
                        // scoring and the submit title read the fetched text.
                        resource.setAuthor(reciteWorkBean.getAuthor());
                        resource.setTitle(reciteWorkBean.getTitle());
                        resource.setContent(reciteWorkBean.getContent());
                        resource.setCover_l(reciteWorkBean.getCover_l());
                        resource.setReading(reciteWorkBean.getReading());

                        rViewPoem.setTextMode(PoemView.MODE_CHANGE_COLOR);
                        rViewPoem.setText(resource);

                        // The display text and RECORD_MAX_SECOND both come from the same
                        // getSecond() value, so the shown total and the point where the timer
                        // stops agree.
                        time = CommonUtilKt.secToTime(reciteWorkBean.getSecond());
                        recordTextTime.setText("/" + CommonUtilKt.secToTime(reciteWorkBean.getSecond()));
                        RECORD_MAX_SECOND = reciteWorkBean.getSecond();

                        // The tutor is downloaded only when the server reports a reading. Start is
                        // enabled in either case.
                        if(reciteWorkBean.getHasReading()) {
                            downLoadTutor(reciteWorkBean.getReading());
                        }
                        rBtnStart.setEnabled(true);
                        Log.d(TAG, "onNext: " + RegexUtil.getInstance().splitWorkId(reciteWorkBean.getReading()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: " + e.getMessage());
                        Toasty.showToast(ReadActivity.this, R.string.net_error2);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Splits the reading string on '@' or '+' and downloads each non-empty piece, saving it under
     * the name splitWorkId derives from it. For "a@+b" the split gives ["a", "", "b"], so len is
     * 3. The empty piece counts as done at once, and the tutor becomes playable when the downloads
     * of a and b have both completed.
     */
    public void downLoadTutor(String t) {
        // No reading means no tutor. Code 2 makes a tutor tap show the no-reading message, and the
        // button is hidden.
        if(t == null || "".equals(t)){
            load_tutor_failure = 2;
            can_play_tutor = false;
            rTutor.setVisibility(View.INVISIBLE);
            return;
        }

        String[] readings = t.split("[@+]");
        final int len = readings.length;
        // Reset before the loop so counts from an earlier call don't carry over.
        down_files = 0;
        for (int i=0; i<len;i++) {

            String reading = readings[i];
            if(reading.equals("")){
                down_files++;
                continue;
            }
            final String name = RegexUtil.getInstance().splitWorkId(reading);
            // The piece is appended to the configured resource prefix to form the download
            // address.
            ReciteApi.INSTANCE.getServer().downloadAudio(AppConf.INSTANCE.getResourcePrefix() + reading)
                    .subscribeOn(Schedulers.io())
                    // The streamed body is read off the main thread; a piece that can't be saved
                    // fails like one that can't be fetched.
                    .doOnNext(body -> {
                        if (!saveFile(body, name)) throw new java.io.IOException("can't save " + name);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ResponseBody>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(ResponseBody responseBody) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // One failed piece marks the tutor as failed (code 3) but leaves the
                            // button enabled, so a tap shows the failure message instead of
                            // playing.
                            can_play_tutor = false;
                            load_tutor_failure = 3;
                            rTutor.setEnabled(true);
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                            // Downloads can complete after the screen is closing; such completions
                            // are ignored so no views are touched.
                            if(isFinishing()){
                                return;
                            }
                            down_files++;
                            // Until the last piece completes, the tutor reads as failed (code 3)
                            // and stays hidden. For three pieces, completions 1 and 2 take the
                            // else branch and completion 3 shows it.
                            if(down_files == len){
                                can_play_tutor = true;
                                rTutor.setEnabled(true);
                                rTutor.setVisibility(View.VISIBLE);
                            }
                            else{
                                can_play_tutor = false;
                                load_tutor_failure = 3;
                                rTutor.setEnabled(true);
                                rTutor.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Called from doOnNext on the IO thread. It streams the body in 2 KB chunks into tutor/<name>
     * under the app's external "voice" files directory, replacing any existing file. It returns
     * false if writing or closing throws, which makes downLoadTutor fail that piece.
     */
    public Boolean saveFile(ResponseBody body, String name){
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        Boolean ret = true;

        try{
            byte[] buff = new byte[2048];
            inputStream = body.byteStream();

            String path = getExternalFilesDir("voice").getPath() + "/" + DIR_CACHE;
            File dir = new File(path);
            // mkdir creates only the last directory level, so it relies on getExternalFilesDir
            // having created "voice".
            if(!dir.exists())
                dir.mkdir();

            File file = new File(path + name);
            if(file.exists())
                file.delete();

            outputStream = new FileOutputStream(file);
            int len = 0;
            while((len=inputStream.read(buff)) != -1){
                outputStream.write(buff, 0, len);
            }
            outputStream.flush();
        }
        catch(Exception e){
            ret = false;
            Log.e(TAG,"saveFile error: "+ e.getMessage());
            e.printStackTrace();
        }finally{
            try{
                if(inputStream !=null){
                    inputStream.close();
                }
                if(outputStream != null){
                    outputStream.close();
                }

            }catch(Exception e){
                ret = false;
                Log.e(TAG, "saveFile close file error: "+e.getMessage());
            }
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:");
    }

    /**
     * Unchecking the toggles goes through onCheckedChanged, so a running playback reaches stopPlay
     * and a running recording reaches stopRecording(true). A toggle that is already unchecked
     * fires no callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (rViewPoem != null)
            rViewPoem.stopTutor();

        // Only a running countdown is stopped here, so a pause before the content has loaded (the
        // permission dialog) does not enable Start.
        if (mAction == ACTION_READY_RECORDING) {
            // Runs before Start is unchecked, so the buttons are re-enabled and the pending
            // mAnimRunna is removed before stopRecording sees ACTION_READY_RECORDING.
            stopStartAnim();
        }
        rBtnListen.setChecked(false);
        rBtnStart.setChecked(false);

        Log.d(TAG, "onPause:");

        if(myPlayer != null && myPlayer.isPlaying())
            myPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy:");

        // Pending timer and countdown posts are removed so neither runnable touches views after
        // destruction; the handlers are then dropped.
        removeTimer();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }

        if (mAnimationHandler != null) {
            mAnimationHandler.removeCallbacks(mAnimRunna);
        }

        mAnimationHandler = null;
        mHandler = null;

        if(myPlayer != null){
            myPlayer.release();
        }

        if (rViewPoem != null)
            rViewPoem.releaseTutor();
    }

    /**
     * The view's background is cast to AnimationDrawable, so the layout must give read_start_anim
     * one. All buttons, Start included, are disabled for the three seconds, so the take can't be
     * started twice or cancelled mid-countdown.
     */
    private void playStartAnim() {

        Log.d(TAG, "playStartAnim: 倒计时开始");

        if (rViewPoem != null)
            rViewPoem.stopTutor();

        rBtnListen.setChecked(false);
        readStartAnim.setVisibility(View.VISIBLE);
        setBtnEnable(false);

        ad = (AnimationDrawable) readStartAnim.getBackground();
        ad.start();

        mAction = ACTION_READY_RECORDING;

        // A fresh handler is created for each countdown; stopStartAnim and onDestroy remove
        // mAnimRunna from the latest one.
        mAnimationHandler = new Handler();
        // 3 秒后结束倒计时并开始录音
        mAnimationHandler.postDelayed(mAnimRunna, 3000);
    }

    /**
     * Cancels a pending start of recording, hides the countdown and re-enables the buttons. It
     * leaves mAction unchanged.
     */
    private void stopStartAnim() {
        if (mAnimationHandler != null)
            mAnimationHandler.removeCallbacks(mAnimRunna);
        readStartAnim.setVisibility(View.GONE);

        setBtnEnable(true);
    }

    /**
     * Disabling covers the tutor button too, but re-enabling turns the tutor back on only when its
     * audio is ready.
     */
    private void setBtnEnable(boolean b) {
        rBtnSubmit.setEnabled(b);
        rBtnStart.setEnabled(b);
        rBtnListen.setEnabled(b);

        if (b) {
            if (can_play_tutor) {
                rTutor.setEnabled(b);
            }
        } else {
            rTutor.setEnabled(b);
        }
    }


    /**
     * Runs from a delayed post, so it checks first that the screen is not closing.
     * setBtnEnable(true) undoes the countdown's disabling before the network check, so an offline
     * exit leaves the buttons usable.
     */
    private void startRecording() {

        if(isFinishing()){
            Log.d(TAG, "startRecording: activity is finished");
            return;
        }
        rTime = 0;
        setBtnEnable(true);

        if(!MyFactory.checkNetworkConnection(ReadActivity.this)){
            Log.d(TAG, "startRecording: net error");
            // Unchecking Start routes through onCheckedChanged to stopRecording(true), which
            // resets the status because mAction is still ACTION_READY_RECORDING here.
            rBtnStart.setChecked(false);
            ToastUtil.showToast(ReadActivity.this, R.string.wrap_wrapper_no_net,true);
            return;
        }

        // The recognizer is started before the timer so the first counted second matches audio
        // being captured.
        startASR();
        startTimer(TIMER_RECORDING);

        // Listen and Submit stay disabled until onAsrStopRecord delivers a wav file.
        rBtnSubmit.setEnabled(false);
        rBtnListen.setEnabled(false);

        rBtnListen.setVisibility(View.VISIBLE);
        rBtnSubmit.setVisibility(View.VISIBLE);
        layoutStatus.setVisibility(View.VISIBLE);
        recordTime.setVisibility(View.VISIBLE);
        recordTextTime.setVisibility(View.VISIBLE);

        rStatus.setText(R.string.record_status_ing);
        recordTime.setText(R.string.test_time_default);
        recordTextTime.setText("/" + time);

        // Set last, so stopRecording and startPlay see a recording only once everything above has
        // run.
        mAction = ACTION_RECORDING;
    }

    private void startASR() {

        // The listener is set on every start, so the recognizer's callbacks reach this screen's
        // mRecognizeListener.
        voiceRecognizer.setRecognizeListener(mRecognizeListener);
        voiceRecognizer.startRecognize();
    }

    private void stopASR() {

        voiceRecognizer.stopRecognize();
    }

    /**
     * Ignored unless recording or counting down. The recognizer is stopped in both modes. With
     * isEdit true, the screen also returns to idle and shows the take's length as the total; for
     * rTime 12 the total is "/" + getTimeString(12000). With isEdit false, startPlay sets mAction
     * itself.
     */
    private void stopRecording(boolean isEdit) {
        Log.d(TAG, "stopRecording: mAction=" + mAction);
        if (mAction != ACTION_RECORDING && mAction != ACTION_READY_RECORDING) {
            return;
        }

        stopASR();
        if (isEdit) {
            mAction = 0;
            removeTimer();
            recordTime.setText(R.string.test_time_default);
            recordTextTime.setText("/" + MyFactory.getTimeString(rTime * 1000));
            rStatus.setText(R.string.record_status_stop);

            if(rTime < RECORD_MIN_SECOND){
                Log.w(TAG, "stopRecording: record time is too short");
            }
        }
    }

    /**
     * Needs a stored take. mAction is set to ACTION_PLAYING_RECORD before Start is unchecked, so
     * the stopRecording(true) that unchecking may trigger returns at its guard and leaves the
     * playback display intact.
     */
    private void startPlay() {
        if (mResCovertFile != null && mResCovertFile.exists()) {
            if (rViewPoem != null)
                rViewPoem.stopTutor();

            if (mAction == ACTION_RECORDING) {
                stopRecording(false);
            }
            mAction = ACTION_PLAYING_RECORD;
            rTempTime = 0;
            recordTime.setText(R.string.test_time_default);
            recordTextTime.setText("/" + MyFactory.getTimeString(rTime * 1000));
            rStatus.setText(R.string.record_status_listen);
            rBtnStart.setChecked(false);

            playRecord();

            // The playing timer counts rTempTime up to rTime, and mRunnable unchecks Listen when
            // the recorded length is reached.
            startTimer(TIMER_PLAYING);
        }
    }

    /**
     * Reached when Listen is unchecked, whether by the user, the timer, completion or onPause.
     */
    private void stopPlay() {
        mAction = 0;
        stopPlayRecord();
        recordTime.setText(R.string.test_time_default);
        rStatus.setText(R.string.record_status_stop);
        removeTimer();
    }

    /**
     * Reuses one handler. An existing pending tick is removed first so only one chain runs. The
     * type is set before posting, and the first tick fires after one second.
     */
    private void startTimer(int type) {
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            removeTimer();
        }
        mTimerType = type;
        mHandler.postDelayed(mRunnable, 1000);
    }

    private void removeTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }


    /**
     * Splits long messages into 1024-character pieces for the log; a 2500-character message is
     * logged as 1024, 1024 and 452 characters. An empty or null tag or message logs nothing.
     */
    public static void Loge(String strTag, String strMsg)
    {

        if(strTag==null || strTag.length()==0 || strMsg == null || strMsg.length()==0)
            return;

        int maxLen = 1024;

        if(strMsg.length()<=maxLen)
            Log.e(strTag, strMsg);
        else {
            while (strMsg.length()>maxLen) {
                String strLog = strMsg.substring(0, maxLen);
                strMsg = strMsg.substring(maxLen);
                Log.e(strTag, strLog);
            }

            Log.e(strTag, strMsg);
        }
    }

    /**
     * Called once from onCreate to put the counters and status text into the idle state.
     */
    private void clearRecordStatus() {
        rTempTime = 0;
        rTime = 0;
        mAction = 0;

        rBtnListen.setVisibility(View.GONE);
        rBtnSubmit.setVisibility(View.GONE);
        rStatus.setText(R.string.record_status_stop);
        recordTime.setText(R.string.test_time_default);
    }

    @OnClick({R.id.r_btn_submit, R.id.r_tutor})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.r_btn_submit:

                // Submitting requires a reachable network; otherwise only a toast is shown.
                if(!Helper.INSTANCE.isNetworkReachable(this) ){
                    Toasty.showToast(this, R.string.net_error2);
                    return;
                }
                Log.d(TAG, "submit: score=" + rScore);
                // The title passed on has the form 《title》--author, built from the current
                // resource fields.
                String title = "《" + resource.getTitle() + "》--" + resource.getAuthor();
                // Both branches need a stored take; without one the tap does nothing and the
                // screen stays open.
                if (rScore >= VALUE_SCORE_PASS) {
                    if (mResCovertFile != null && mResCovertFile.exists()) {
                        PassActivity.actionStart(ReadActivity.this, mResCovertFile.getPath(), title,
                                resource, rScore, rTime, cutPosition, lostWord);
                        finish();
                    }

                } else {
                    if (mResCovertFile != null && mResCovertFile.exists()) {
                        FailureActivity.actionStart(ReadActivity.this, mResCovertFile.getPath(), title,
                                resource, rScore, rTime);
                        finish();
                    }
                }
                break;
            case R.id.r_tutor:
                // Unchecking both toggles first stops any playback or recording through
                // onCheckedChanged before the tutor plays.
                rBtnListen.setChecked(false);
                rBtnStart.setChecked(false);
                if (can_play_tutor) {
                    rViewPoem.startTutor(this, String.valueOf(resource.getId()));
                } else {
                    // Codes 1 to 3 pick the message; code 0 shows nothing.
                    switch (load_tutor_failure) {
                        case 1:
                            ToastUtil.showToast(this, R.string.msg_load_tutor_no_net,true);
                            break;
                        case 2:
                            ToastUtil.showToast(this, R.string.msg_load_tutor_no_reading,true);
                            break;
                        case 3:
                            ToastUtil.showToast(this, R.string.msg_load_tutor_failure,true);
                            break;
                    }
                }
                break;
        }
    }

    @OnCheckedChanged({R.id.r_btn_listen, R.id.r_btn_start})
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.r_btn_listen:
                if (isChecked) {
                    startPlay();
                } else {
                    stopPlay();
                }

                break;
            // Listen simply follows the toggle: checked plays the take, unchecked stops it.
            case R.id.r_btn_start:
                // Unchecking always stops; the checks below are for starting.
                if (!isChecked) {
                    stopRecording(true);
                    break;
                }
                // Each early exit unchecks Start again so the toggle doesn't stay checked with
                // nothing running.
                if(!Helper.INSTANCE.isNetworkReachable(this) ){
                    Toasty.showToast(this, R.string.net_error2);
                    rBtnStart.setChecked(false);
                    return;
                }

                int callState = telephonyManager.getCallState();     //获取通话状态
                // During a ringing or active call the countdown does not start and only a toast is
                // shown.
                if(callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK){
                    ToastUtil.showToast(this,R.string.msg_call_ringing,true);
                }
                else{
                    if (isChecked) {
                        if (!MyFactory.checkNetworkConnection(buttonView.getContext())) {
                            ToastUtil.showToast(ReadActivity.this, R.string.wrap_wrapper_no_net,true);
                            Log.d(TAG, "onCheckedChanged: 网络已断开");
                            rBtnStart.setChecked(false);
                            return;
                        }
                        // The countdown is started here. Recording itself begins in mAnimRunna
                        // three seconds later. A take needs about 1 MB a 30 s; 10 MB leaves room.
                        enoughSpace = StorageUtil.checkSDCard(10);
                        if (enoughSpace) {
                            if (rViewPoem != null)
                                rViewPoem.stopTutor();
                            playStartAnim();
                        } else {
                            ToastUtil.showToast(ReadActivity.this, R.string.msg_low_on_space, true);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Starts playback of the stored wav and attaches the completion callback; stopPlay later stops
     * the same player.
     */
    private void playRecord() {
        if (mResCovertFile != null && mResCovertFile.exists()) {
            myPlayer.start(mResCovertFile.getPath());
            myPlayer.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    completePlayRecord();
                }
            });
        }
    }

    private void stopPlayRecord() {
        // Unchecking Listen here is a no-op when this is reached from the Listen toggle itself,
        // since its state is already unchecked.
        myPlayer.stop();
        rBtnListen.setChecked(false);

        removeTimer();
    }

    /**
     * Unchecking Listen sends a finished playback through stopPlay, which stops the player and
     * resets the status text.
     */
    private void completePlayRecord() {
        rBtnListen.setChecked(false);

        removeTimer();
    }

    /**
     * Of these callbacks, onAsrAllFinalResult, onAsrStopRecord and getWavFilePath do work; the
     * rest are empty.
     */
    VoiceRecognizer.RecognizeListener mRecognizeListener = new VoiceRecognizer.RecognizeListener() {

        @Override
        public void onAsrStart() {
        }

        @Override
        public void onAsrPartialResult(String result, int flag) {
        }

        @Override
        public void onAsrFinalResult(String result, int flag) {
        }

        @Override
        public void onAsrAllFinalResult(String result) {
            // Reset first so a null result leaves a score of 0, which fails.
            rScore = 0;
            if (result != null) {

                //计算相似度
                // The content's row and segment markers are not words, so they are left out.
                float score = MyTextComparer.compare(
                        resource.getTitle() + "," + resource.getAuthor() + "," + String.valueOf(resource.getContent()).replaceAll("[@#]", ""), result)
                        .getSameWordsPercent();

                // The float percentage is truncated, so 69.9 becomes 69 and falls below the pass
                // mark of 70.
                rScore = (int) score;
            }
        }

        /**
         * 停止录音回调
         * @param file 录音的wav文件
         */
        @Override
        public void onAsrStopRecord(File file) {
            // The take is stored only when the recognizer delivers an existing file. The button
            // changes are posted with runOnUiThread so they happen on the main thread.
            if(file != null && file.exists()){
                mResCovertFile = file;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rBtnSubmit.setEnabled(true);
                        rBtnListen.setEnabled(true);
                    }
                });
            }
        }

        @Override
        public void onAsrTimeOut() {
        }

        @Override
        public void onAsrExit() {

        }

        @Override
        public String getWavFilePath() {
            // The same path under the AiUtil files directory is returned for every take.
            return AiUtil.getFilesDir(ReadActivity.this).getPath()+"/record/record.wav";
        }
    };

}
