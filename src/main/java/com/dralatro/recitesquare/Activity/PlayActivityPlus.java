/*
 * Plays one recited work's audio beside its poem text, the reciter's profile, follow and like
 * toggles, and a swappable panel of access fragments. onCreate builds the Work from a deep-link
 * JSON parameter or an intent extra, sets up the player and the panel, and, when online, loads or
 * downloads the audio and requests the work details. Once the audio is ready, the play button is
 * enabled and checked while the screen is in front, and its checked state drives the player and a
 * one-second Handler ticker. EventBus events swap the panel's fragment, and the follow and like
 * toggles send requests that adjust local counts. The state shared across these paths is work,
 * details, f_name, temp_time and total_time.
 */
package com.dralatro.recitesquare.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.SoundFileCache;
import com.dralatro.recitesquare.Data.UserDetails;
import com.dralatro.recitesquare.Data.Work;
import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.Fragment.AccessDidPlusFragment;
import com.dralatro.recitesquare.Fragment.AccessNotPlusFragment;
import com.dralatro.recitesquare.Fragment.AccessTotalFragment;
import com.dralatro.recitesquare.IDManager;
import com.dralatro.recitesquare.Layout.PoemView;
import com.dralatro.recitesquare.Player.MyPlayer;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.module.api.CommonQueryMap;
import com.dralatro.recitesquare.module.api.ReciteApi;
import com.dralatro.recitesquare.module.api.RetrofitManager;
import com.dralatro.recitesquare.module.controller.activity.BaseActivity;
import com.dralatro.recitesquare.module.data.PersonalInfoBean;
import com.dralatro.recitesquare.module.data.WorkDetailBean;
import com.dralatro.recitesquare.util.AliLogBean;
import com.dralatro.recitesquare.util.AliLogUtil;
import com.dralatro.recitesquare.util.AliYunLogManager;
import com.dralatro.recitesquare.util.Personal;
import com.dralatro.recitesquare.util.ToastUtil;
import com.dralatro.recitesquare.util.Toasty;
import com.dralatro.recitesquare.util.Utils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle callbacks, ButterKnife bindings, EventBus subscriptions and Rx observers all run on
 * the main thread here. The one exception is saveFile, which runs on an io thread, so the fields
 * they share are not guarded by locks.
 */
public class PlayActivityPlus extends BaseActivity {
    private static final String TAG = "PlayActivityPlus";

    View mLine;
    @BindView(R.id.user_avatar)
    CircleImageView userAvatar;
    ImageView gradeIcon;
    ImageView locationIcon;
    @BindView(R.id.user_grade)
    TextView userGrade;
    @BindView(R.id.user_location)
    TextView userLocation;
    @BindView(R.id.user_name)
    TextView userName;
    @BindView(R.id.play_focus)
    ToggleButton playFocus;
    @BindView(R.id.fans_num)
    TextView fansNum;
    TextView fansTxt;
    TextView focusTxt;
    @BindView(R.id.focus_num)
    TextView focusNum;
    @BindView(R.id.layout_label)
    FrameLayout layoutLabel;
    @BindView(R.id.seek_play)
    AppCompatSeekBar seekPlay;
    @BindView(R.id.play_time)
    TextView playTime;
    @BindView(R.id.play_time_txt)
    TextView playTimeTxt;
    @BindView(R.id.btn_play)
    ToggleButton btnPlay;
    @BindView(R.id.play_praise)
    ToggleButton playPraise;
    @BindView(R.id.play_recite)
    ImageButton playRecite;
    @BindView(R.id.btn_share_play)
    ImageButton btnSharePlay;
    @BindView(R.id.view_poem)
    PoemView viewPoem;

    private final static int RECORD_MAX_SECOND = 30;

    /**
     * Maps a work id to the cached audio path and the cache directory; loadAudioFile and saveFile
     * both rely on it producing the same path.
     */
    private SoundFileCache mSoundCache = null;
    private MyPlayer player;
    /**
     * Path of the cached audio once it is loaded or downloaded. While it is null or empty,
     * loadAudioFile keeps trying to fetch the audio.
     */
    private String f_name;
    private Runnable runnable;
    private Handler handler;
    /**
     * Audio length in whole seconds, set from the player duration divided by 1000, so 40500 ms
     * becomes 40. The ticker uses it for progress and for knowing when to stop.
     */
    private int total_time;
    /**
     * Seconds of playback counted by the ticker. playRecord and completePlayRecord reset it to 0.
     */
    private int temp_time = 0;
    /**
     * Holds at most one fragment per key (DID_FRAGMENT, NOT_FRAGMENT, STATIC_FRAGMENT), so
     * ChangeStateEvent can reuse a panel instead of rebuilding it.
     */
    private HashMap<String, Fragment> fragmentHashMap = new HashMap<>();
    private FragmentTransaction transaction;
    private FragmentManager fragmentManager;
    private static String DID_FRAGMENT = "did_access";
    private static String NOT_FRAGMENT = "not_access";
    private static String STATIC_FRAGMENT = "total_fragment";

    /**
     * The work being played. onNext callbacks update its profile and like fields, and
     * onBackPressed reads them back.
     */
    private Work work;
    /**
     * Index passed in by the caller and returned unchanged in the back-press result, so the caller
     * can update that entry.
     */
    private int position;
    /**
     * Built only after requestMore succeeds. While it is null, follow count updates are skipped,
     * and a FocusEvent triggers the loads again.
     */
    private UserDetails details;
    private MResource resource;

    private int readTime = 0;//自本次起直接阅读的次数
    private boolean isFront = true; //是否在前台
    private Long sl_record_id = 0L; //阿里云日志服务需要的一次请求id
    private long moduleStartTime; // 本次进入模块的时间

    /**
     * The Work travels as a Serializable extra under "work", which is the key onCreate falls back
     * to when no deep-link parameter is present.
     */
    public static void actionStart(Context context, Work work) {
        Intent intent = new Intent(context, PlayActivityPlus.class);
        intent.putExtra("work", work);
        context.startActivity(intent);
    }

    /**
     * The order matters here: the views are bound before initPlayer and initUser touch them, and
     * the Work must exist before the resource, the fragments and the network loads use its ids.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.isBanXuePad()){
            setContentView(R.layout.activity_play_plus_u5);
        }else {
            setContentView(R.layout.activity_play_plus);
        }
        Log.d(TAG, "onCreate: ");

        // A missing extra yields 0, and onDestroy treats 0 as "no module log to send".
        sl_record_id = getIntent().getLongExtra("sl_record_id", 0);
        moduleStartTime = System.currentTimeMillis();
        Log.d("ReciteSquare", "intent sl_record_id: "+sl_record_id);

        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        // A deep link such as ...?product={json} carries the Work as JSON, which Gson parses. With
        // no URI, or a null or empty parameter, the Work comes from the "work" extra instead.
        Uri uri = getIntent().getData();
        String param = "";
        if (uri != null) {
            param = uri.getQueryParameter("product");
        }
        if (uri == null || param == null || param.equals("")) {
            work = (Work) getIntent().getSerializableExtra("work");
        } else {
            Gson gson = new Gson();
            work = gson.fromJson(param, Work.class);
        }
        position = getIntent().getIntExtra("position", 0);

        initPlayer();
        initUser();

        // Only the id is known at first. requestMore fills in author, title, content, cover and
        // reading when the details arrive.
        resource = new MResource();
        resource.setId(work.getResource_id());

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // The not-yet-accessed fragment is stored without being shown, so a non-total
        // ChangeStateEvent has a panel to show before requestMore finishes.
        AccessNotPlusFragment notPlusFragment = AccessNotPlusFragment.newInstance(work.getWork_id());
        fragmentHashMap.put(NOT_FRAGMENT, notPlusFragment);
        AccessTotalFragment totalFragment = AccessTotalFragment.newInstance(work);
        fragmentHashMap.put(STATIC_FRAGMENT, totalFragment);
        // The total-stats fragment is the first panel shown.
        transaction.replace(R.id.layout_label, totalFragment);
        transaction.commit();

        // Offline, only a toast appears and no audio or details are loaded. onLoginTokenRefresh
        // and a FocusEvent with no details can retry these loads later.
        if (!MyFactory.checkNetworkConnection(this)) {
            ToastUtil.showToast(this, R.string.wrap_wrapper_no_net, true);
        } else {
            loadAudioFile();
            requestMore();
        }
        // Runs even offline, so the location receiver is registered on every create and must be
        // unregistered in onDestroy.
        startLocationService();
    }

    @Override
    protected void onDestroy() {
        // Stops the player and the ticker first, so no pending tick touches views after teardown.
        stopPlayRecord();
        super.onDestroy();
        //移除exist阿里云日志服务
        if(0 != sl_record_id){
            Log.d("ReciteSquare", "onDestroy AliyunLog sendModuleExitBroadcast");
            // The module's use is logged first, which also gives the broadcast its start time.
            AliYunLogManager.INSTANCE.log(this, moduleStartTime);
            AliYunLogManager.INSTANCE.sendModuleExitBroadcast(PlayActivityPlus.this, sl_record_id);
        }
        Log.d(TAG, "onDestroy: ");
        player.release();
        // The bus is unregistered before the FocusEvent is posted, so this instance does not
        // handle its own event. Other subscribers receive the final follow state and follower
        // count.
        EventBus.getDefault().unregister(this);
        if (details != null)
            EventBus.getDefault().post(new EventBusUtil.FocusEvent(playFocus.isChecked(), details.getFollower_num()));
        // Unregistering a receiver that is not registered throws, so the exception is only printed
        // and teardown still completes.
        try {
            unregisterReceiver(myReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Paired with the onStop call so the log utility sees this activity's visible span.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ReciteSquare", "onStart AliyunLog.sharedInstance().onStart");
        AliLogUtil.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ReciteSquare", "onStop AliyunLog.sharedInstance().onStop");
        AliLogUtil.onActivityStop();
    }

    /**
     * Sends the current like state and count back, so a list that started this screen can refresh
     * the item at position.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putBoolean("liked", playPraise.isChecked());
        bundle.putInt("like", work.getLike());
        intent.putExtras(bundle);
        // The caller identifies this result by code 1.
        setResult(1, intent);
        super.onBackPressed();
    }

    private void initUser() {
        try {
            userName.setText(work.getRealname());
            // Location and grade are filled only when a non-empty province is present, which
            // avoids showing a bare "-". Any exception from missing Work fields is printed and the
            // remaining setup skipped.
            if (work.getProvince() != null && !work.getProvince().equals("")) {
                userLocation.setText(work.getProvince() + "-" + work.getCity());
                userGrade.setText(work.getGrade());
            }
            // Viewing one's own work hides the follow toggle.
            if (work.getUid().equals(Personal.INSTANCE.getAccessUid())) {
                playFocus.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The play button starts disabled and is enabled only once an audio source has been set in
     * loadAudioFile or downloadAudio.
     */
    private void initPlayer() {
        btnPlay.setEnabled(false);
        mSoundCache = new SoundFileCache(this, 2);
        // Ticks once a second while playing, advancing temp_time, the seek bar and the time label,
        // and reposting itself. With total_time 40, the tick that finds temp_time at 41 unchecks
        // the button instead of advancing, which stops playback through onCheckedChanged.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (temp_time > total_time) {
                    btnPlay.setChecked(false);
                    return;
                }
                temp_time++;
                //如果播放5秒调用播放接口
                if (temp_time == 5) {
                    //调用播放接口
                    uploadListen();
                }
                // Progress is a percentage; with temp_time 10 and total_time 40 the bar shows
                // 10*100/40 = 25. A zero total gives 0 rather than dividing by zero.
                int value = total_time != 0 ? temp_time * 100 / total_time : 0;
                seekPlay.setProgress(value);
                playTime.setText(MyFactory.getTimeString(temp_time * 1000));
                handler.postDelayed(this, 1000);
            }
        };
        player = new MyPlayer();
        // When the audio ends naturally, the button, the label and the bar are reset so the next
        // press plays from the start.
        player.setPlayOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completePlayRecord();
            }

        });
        seekPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the seek bar is display-only, swallow all touches
                return true;
            }
        });
    }

    /**
     * Reached through onCheckedChanged when the play button becomes checked. Each play resets the
     * counters, so the listen upload at 5 seconds can fire once per play.
     */
    private void playRecord() {
        if (!"".equals(f_name)) {
            readTime++;
            temp_time = 0;
            playTime.setText(getResources().getString(R.string.test_time_default));
            seekPlay.setProgress(0);
            player.start(f_name);
            startTimer();
        }
    }

    /**
     * Called when the button is unchecked, including from onPause and from completePlayRecord's
     * own setChecked(false). It leaves the counters as they are.
     */
    private void stopPlayRecord() {
        player.stop();

        removeTimer();
    }

    /**
     * Unchecking the button first runs stopPlayRecord through the checked-change binding. The
     * later stop and removeTimer repeat that work, and the counters and views are then reset to
     * zero.
     */
    private void completePlayRecord() {
        btnPlay.setChecked(false);
        player.stop();

        temp_time = 0;
        playTime.setText(getResources().getString(R.string.test_time_default));
        seekPlay.setProgress(0);

        removeTimer();
    }

    /**
     * Safe to call before any timer has started, because the handler is created lazily.
     */
    private void removeTimer() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Clears any pending tick before posting, so repeated plays never run two tickers at once. The
     * first tick comes one second after the start.
     */
    private void startTimer() {
        if (handler == null) {
            handler = new Handler();
        } else {
            removeTimer();
        }
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Fetches the work's details for this work and its author. The response fills the poem view,
     * the follow and like toggles, the author's profile and the access panel.
     */
    @SuppressLint("CheckResult")
    public void requestMore() {
        Map<String, Object> data = CommonQueryMap.INSTANCE.get();
        data.put("target_uid", work.getUid());
        data.put("target_platform", work.getPlatform());
        data.put("resource_id", work.getResource_id());
        data.put("work_id", work.getWork_id());
        Observable<WorkDetailBean> workDetailBeanObservable = ReciteApi.INSTANCE.getServer().requestWorkDetail(data);
        workDetailBeanObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<WorkDetailBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(WorkDetailBean response) {
                // A response that arrives after the screen started finishing is ignored.
                if (isFinishing()) {
                    return;
                }
                // The Work's resource gains the full poem data here, which play_recite later
                // checks to choose how ReadActivity opens.
                resource.setAuthor(response.getAuthor());
                resource.setTitle(response.getTitle());
                resource.setContent(response.getContent());
                resource.setCover_l(response.getCover_l());
                resource.setReading(response.getReading());
                viewPoem.setTextMode(PoemView.MODE_CHANGE_COLOR);
                viewPoem.setText(resource);
                fansNum.setText(String.valueOf(response.getFollower_num()));
                focusNum.setText(String.valueOf(response.getFollow_num()));
                // Setting the toggles programmatically does not go through their OnClick binding,
                // so no follow or like request is sent.
                playFocus.setChecked(response.getFollowed());
                work.setCity(response.getCity());
                work.setGrade(response.getGrade());
                work.setProvince(response.getProvince());
                work.setRealname(response.getRealname());
                work.setAvatar(response.getAvatar());
                if (response.getLiked()) {
                    playPraise.setChecked(true);
                } else {
                    playPraise.setChecked(false);
                }
                // For the signed-in user's own work, the cached avatar bitmap is shown. Otherwise
                // the URL is loaded with Picasso, bypassing its memory cache and falling back to
                // the default avatar on error. An empty URL leaves the current image.
                if (work.getUid().equals(Personal.INSTANCE.getAccessUid()) && Personal.INSTANCE.getAvatarBp() != null) {
                    userAvatar.setImageBitmap(Personal.INSTANCE.getAvatarBp());
                } else {
                    if (!response.getAvatar().isEmpty()) {
                        Picasso.with(PlayActivityPlus.this).load(response.getAvatar()).memoryPolicy(MemoryPolicy.NO_CACHE).
                                error(R.drawable.play_icon_avatar_default).
                                into(userAvatar);
                    }
                }
                // As in initUser, an empty province doesn't show a bare "-".
                if (work.getProvince() != null && !work.getProvince().equals("")) {
                    userLocation.setText(work.getProvince() + "-" + work.getCity());
                }
                userGrade.setText(work.getGrade());
                userName.setText(work.getRealname());

                // Details combine the response with the updated Work profile. From now on, follow
                // responses and FocusEvents adjust its follower count.
                details = new UserDetails(response);
                details.setProfile(work);

                // One's own work gets no access-fragment choice, so the code returns here.
                if (work.getUid().equals(Personal.INSTANCE.getAccessUid())) {
                    return;
                }

                //请求成功后加载
                if (!response.getHas_record()) {
                    // These fragments are only stored, not shown. A later non-total
                    // ChangeStateEvent shows the did-access panel if present, otherwise the
                    // not-access one.
                    AccessNotPlusFragment notPlusFragment = AccessNotPlusFragment.newInstance(work.getWork_id());
                    fragmentHashMap.put(NOT_FRAGMENT, notPlusFragment);
                } else {
                    AccessDidPlusFragment didPlusFragment = AccessDidPlusFragment.newInstance(response.getStat());
                    fragmentHashMap.put(DID_FRAGMENT, didPlusFragment);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, "onError: " + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Uses the cached file when it has a positive duration. Otherwise it makes sure the cache
     * directory exists and downloads the audio again.
     */
    private void loadAudioFile() {
        // Once a path is set, repeated calls from onLoginTokenRefresh or a FocusEvent do nothing.
        if (f_name != null && f_name != "")
            return;
        File f = new File(mSoundCache.getPath(this, work.getWork_id()));
        if (f.exists()) {
            if (isFinishing()) {
                return;
            }
            f_name = mSoundCache.getPath(this, work.getWork_id());
            if (player == null) return;
            player.setSource(f_name);
            btnPlay.setEnabled(true);
            // Checking the button starts playback through onCheckedChanged, but only while the
            // screen is in front, so a background load does not play audio.
            if (isFront) {
                btnPlay.setChecked(true);
            }

            // With a 65000 ms cached file, total_time becomes 65 and the label reads "/" plus the
            // formatted time. A duration of 0 or less falls through and downloads the file again.
            int duration = player.getPlayDuration();
            if (duration > 0) {
                String audioTime = MyFactory.getTimeString(duration);
                total_time = duration / 1000;
                playTimeTxt.setText("/" + audioTime);
                return;
            }
        }

        f = new File(mSoundCache.getCacheDirectory(this));
        if (!f.exists()) {
            f.mkdir();
        }

        // A cached file that already passed the earlier checks has its source set and the button
        // enabled before this download replaces it.
        downloadAudio();
    }

    /**
     * Streams the audio at the work's href. The body is written to the cache on an io thread
     * before the main thread is notified.
     */
    @SuppressLint("CheckResult")
    private void downloadAudio() {
        Observable<ResponseBody> observable = ReciteApi.INSTANCE.getServer().downloadAudio(work.getAudio_href());
        // The streamed body is saved off the main thread.
        observable.subscribeOn(Schedulers.io()).doOnNext(this::saveFile).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody response) {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                // onComplete fires only after saveFile has finished without error. A failed save
                // goes to onError instead, which only prints, leaving the button disabled.
                if (isFinishing()) {
                    return;
                }
                // Audio that is already playing is left alone; the fresh file is not swapped in
                // mid-play.
                if (player.isPlaying()) {
                    return;
                }
                f_name = mSoundCache.getPath(PlayActivityPlus.this, work.getWork_id());
                if (player == null) return;
                player.setSource(f_name);
                // Unlike the cached path, any duration is accepted here, so the button is enabled
                // even if the reported length is 0.
                int duration = player.getPlayDuration();
                String audioTime = MyFactory.getTimeString(duration);
                total_time = duration / 1000;
                playTimeTxt.setText("/" + audioTime);
                btnPlay.setEnabled(true);
                if (isFront) {
                    btnPlay.setChecked(true);
                }
            }
        });
    }

    /**
     * Streams the body to the cache path in 2 KB chunks, replacing any older file. A failure
     * deletes the partial file and is thrown on, so the download fails.
     */
    public void saveFile(ResponseBody body) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // The same path that loadAudioFile checks, so a saved file is found on the next visit.
        File file = new File(mSoundCache.getPath(this, work.getWork_id()));
        try {
            is = body.byteStream();
            fos = new FileOutputStream(file);
            // read returns -1 at end of stream; only the first len bytes of the buffer are valid
            // on each pass.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            throw e;
        } finally {
            // Both streams are closed whether or not the copy failed. A close error is only
            // logged, so it cannot hide an exception already being thrown.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();

            } catch (Exception e) {
                Log.e("saveFile", e.getMessage());
            }
        }
    }


    /**
     * isAgain false means access has just been done: the did-access panel with the event's id
     * replaces the others, and the cached total panel is dropped so ChangeStateEvent rebuilds it
     * from the current Work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventBusUtil.AccessPlusEvent event) {
        Log.d(TAG, "onEvent: accessevent");
        if (!event.isAgain()) {
            AccessDidPlusFragment didPlusFragment = AccessDidPlusFragment.newInstance(event.getLbId());
            fragmentHashMap.put(DID_FRAGMENT, didPlusFragment);
            fragmentHashMap.remove(NOT_FRAGMENT);
            fragmentHashMap.remove(STATIC_FRAGMENT);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.layout_label, didPlusFragment);
            transaction.commit();
        } else {
            // isAgain true goes back to a fresh not-access panel and drops the did-access one.
            AccessNotPlusFragment notPlusFragment = AccessNotPlusFragment.newInstance(work.getWork_id());
            fragmentHashMap.put(NOT_FRAGMENT, notPlusFragment);
            fragmentHashMap.remove(DID_FRAGMENT);
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.layout_label, notPlusFragment);
            transaction.commit();
        }
    }

    /**
     * Switches the panel between the total view and the access view, reusing stored fragments
     * where present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventBusUtil.ChangeStateEvent event) {
        Log.d(TAG, "onEvent: changeStateEvent");
        Fragment fragment;
        // The total panel is created on demand when it was dropped earlier, for example by an
        // AccessPlusEvent.
        if (event.isTotal()) {
            if (fragmentHashMap.containsKey(STATIC_FRAGMENT)) {
                fragment = fragmentHashMap.get(STATIC_FRAGMENT);
            } else {
                fragment = AccessTotalFragment.newInstance(work);
                fragmentHashMap.put(STATIC_FRAGMENT, fragment);
            }
        } else {
            // The access view prefers the did-access panel and falls back to the not-access one.
            if (fragmentHashMap.containsKey(DID_FRAGMENT)) {
                fragment = fragmentHashMap.get(DID_FRAGMENT);
            } else {
                fragment = fragmentHashMap.get(NOT_FRAGMENT);
            }
        }
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.layout_label, fragment);
        transaction.commit();
    }

    /**
     * Receives follow changes posted elsewhere, including the one another instance of this screen
     * posts from onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, priority = 0)
    public void onEvent(EventBusUtil.FocusEvent event) {

        boolean focus = event.isFocus();

        // With no details yet, the earlier loads probably did not complete, so both the details
        // and the audio are requested again; loadAudioFile skips itself if a path is already set.
        if (details != null) {
            details.setFollower_num(event.getFans());
        } else {
            requestMore();
            loadAudioFile();
        }
        // The toggle and the fan count are updated in both cases, using the event's values.
        playFocus.setChecked(focus);
        fansNum.setText(String.valueOf(event.getFans()));
        Log.d(TAG, "onEvent: focus=" + focus);
    }

    /**
     * The play button's checked state is the single switch for playback. Every programmatic
     * setChecked that changes the state also comes through here.
     */
    @OnCheckedChanged({R.id.btn_play})
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            playRecord();
        } else {
            stopPlayRecord();
        }

    }

    /**
     * A ToggleButton flips its checked state before this click runs, so isChecked already holds
     * the user's new choice.
     */
    @OnClick({R.id.user_avatar, R.id.play_focus, R.id.play_praise, R.id.play_recite})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.user_avatar: {
                Bundle bundle = new Bundle();
                // Opens the author's personal page through IDManager, passing the uid as a string.
                bundle.putString("ARG_UID", String.valueOf(work.getUid()));
                IDManager.INSTANCE.dispatch(PlayActivityPlus.this, "ACTION_RECITE_PERSONAL", bundle);
                break;
            }
            case R.id.play_focus:
                // A newly checked follow toggle sends follow, and an unchecked one sends unfollow.
                // On failure, a toast appears and the toggle keeps the user's choice.
                if (playFocus.isChecked()) {
                    requestFollow();
                } else {
                    requestUnfollow();
                }
                break;
            case R.id.play_praise:
                // The like toggle works the same way: checked sends like, unchecked sends unlike.
                if (playPraise.isChecked()) {
                    uploadLike();
                } else {
                    uploadUnlike();
                }
                break;
            case R.id.play_recite:
                // Recording needs the network, so offline only a toast appears.
                if(!MyFactory.checkNetworkConnection(this)) {
                    ToastUtil.showToast(this, R.string.wrap_wrapper_no_net, true);
                    return;
                }
                // The flag tells ReadActivity whether the resource already has its content from
                // requestMore.
                if (resource.getContent() != null) {
                    ReadActivity.actionStart(this, resource, true);
                    return;
                }
                ReadActivity.actionStart(this, resource, false);
                break;
        }
    }

    /**
     * Posts the author's uid and platform as multipart fields along with the common query map.
     */
    @SuppressLint("CheckResult")
    public void requestFollow() {
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> multiPartMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(multiPartMap, "follow_uid", String.valueOf(work.getUid()));
        RetrofitManager.Companion.addMultiPart(multiPartMap, "follow_platform", work.getPlatform());
        Observable<PersonalInfoBean> observable = ReciteApi.INSTANCE.getServer().requestFollow(params, multiPartMap);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PersonalInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(PersonalInfoBean response) {
                if (isFinishing()) {
                    return;
                }
                // The follower count is raised by one locally rather than re-read. Without
                // details, the server state changes but the shown count does not.
                if (details != null) {
                    details.setFollowed(true);
                    details.setFollower_num(details.getFollower_num() + 1);
                    fansNum.setText(String.valueOf(details.getFollower_num()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Toasty.showToast(PlayActivityPlus.this, "关注失败，请检查网络设置");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Mirrors requestFollow and lowers the local follower count by one on success.
     */
    @SuppressLint("CheckResult")
    public void requestUnfollow() {
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> multiPartMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(multiPartMap, "follow_uid", String.valueOf(work.getUid()));
        RetrofitManager.Companion.addMultiPart(multiPartMap, "follow_platform", work.getPlatform());
        Observable<PersonalInfoBean> observable = ReciteApi.INSTANCE.getServer().requestUnfollow(params, multiPartMap);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PersonalInfoBean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(PersonalInfoBean response) {
                if (isFinishing()) {
                    return;
                }
                if (details != null) {
                    details.setFollowed(false);
                    details.setFollower_num(details.getFollower_num() - 1);
                    fansNum.setText(String.valueOf(details.getFollower_num()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Toasty.showToast(PlayActivityPlus.this, "取消关注失败，请检查网络设置");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sends the work id as a like. On success, the Work's liked flag and count are updated, and
     * onBackPressed returns them to the caller.
     */
    @SuppressLint("CheckResult")
    public void uploadLike() {
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> multiPartMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(multiPartMap, "work_id", String.valueOf(work.getWork_id()));
        Observable<ResponseBody> observable = ReciteApi.INSTANCE.getServer().requestLike(params, multiPartMap);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody response) {
                if (isFinishing()) {
                    return;
                }
                // The count is adjusted locally by one instead of being fetched again.
                work.setLiked(true);
                work.setLike(work.getLike() + 1);
                playPraise.setChecked(true);
            }

            @Override
            public void onError(Throwable e) {
                Toasty.showToast(PlayActivityPlus.this, "点赞失败，请检查网络设置");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Mirrors uploadLike: on success the Work is marked not liked and its count lowered by one.
     */
    @SuppressLint("CheckResult")
    public void uploadUnlike() {
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> multiPartMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(multiPartMap, "work_id", String.valueOf(work.getWork_id()));
        Observable<ResponseBody> observable = ReciteApi.INSTANCE.getServer().requestUnLike(params, multiPartMap);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody response) {
                if (isFinishing()) {
                    return;
                }
                work.setLiked(false);
                work.setLike(work.getLike() - 1);
                playPraise.setChecked(false);
            }

            @Override
            public void onError(Throwable e) {
                Toasty.showToast(PlayActivityPlus.this, "取消点赞失败，请检查网络设置");
            }

            @Override
            public void onComplete() {

            }
        });
    }


    /**
     * Reports a listen for this work. The ticker calls it once 5 seconds into a play, and the
     * result and errors are ignored.
     */
    @SuppressLint("CheckResult")
    public void uploadListen() {
        Map<String, Object> params = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> multiPartMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(multiPartMap, "work_id", String.valueOf(work.getWork_id()));
        Observable<ResponseBody> observable = ReciteApi.INSTANCE.getServer().requestListenNumAdd(params, multiPartMap);
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResponseBody>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(ResponseBody response) {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Leaving the foreground unchecks the play button, which stops audio and the ticker. isFront
     * then keeps a finishing load from restarting playback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        btnPlay.setChecked(false);
        isFront = false;
        Log.d(TAG, "onPause: " + getTaskId());
    }

    /**
     * Back in front, the next completed audio load may check the play button again; playback that
     * was stopped is not resumed here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
    }

    /**
     * After a token refresh, the loads are repeated under the same network check as onCreate.
     */
    @Override
    protected void onLoginTokenRefresh() {
        super.onLoginTokenRefresh();
        if (!MyFactory.checkNetworkConnection(this)) {
            ToastUtil.showToast(this, R.string.wrap_wrapper_no_net, true);
        } else {
            loadAudioFile();
            requestMore();
        }
    }

    /**
     * Handles location broadcasts with the login action. Missing coordinates default to 0, and the
     * values are passed to the log manager as a LocationBean.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReciteSquare", "onReceive location");
            String action = intent.getAction();
            if ("com.dralatro.smartlearning.ACTION_LOGIN".equals(action)) {
                double latitude = intent.getDoubleExtra("Latitude", 0);
                double longitude = intent.getDoubleExtra("Longitude", 0);
                String provinceStr = intent.getStringExtra("provinceStr");
                String cityStr = intent.getStringExtra("cityStr");
                String districtStr = intent.getStringExtra("districtStr");
                String streetStr = intent.getStringExtra("streetStr");
                Boolean isCurrentInfo = intent.getBooleanExtra("isCurrentInfo", false);
                Boolean isPrompt = intent.getBooleanExtra("isPrompt", false);

                AliLogBean.LocationBean locationBean = new AliLogBean.LocationBean();
                locationBean.setCity(cityStr);
                locationBean.setDistrict(districtStr);
                locationBean.setLatitude(latitude);
                locationBean.setLongitude(longitude);
                locationBean.setProvince(provinceStr);
                locationBean.setStreet(streetStr);
                // Location is handed to the log manager, which reads it when sending module logs.
                AliYunLogManager.INSTANCE.setLocationObject(PlayActivityPlus.this, locationBean);
            }
        }
    };
    /**
     * 启动 智学APP 获取定位信息
     */
    private void startLocationService() {
        Log.d("ReciteSquare", "startLocationService & registerReceiver location");
        //注册广播
        IntentFilter intentFilter = new IntentFilter("com.dralatro.smartlearning.ACTION_LOGIN");
        // The receiver is registered before the service starts, so a reply sent right away is not
        // missed. onDestroy unregisters it.
        registerReceiver(myReceiver, intentFilter);
        Intent newintent = new Intent();
        // The service is addressed by an explicit component in another package. If that package
        // isn't installed, no location arrives and the log manager is not given one.
        ComponentName componentName = new ComponentName("com.dralatro.smartlearning", "com.dralatro.smartlearning.PushLocationRequestService");
        newintent.setComponent(componentName);
        startService(newintent);
    }

}
