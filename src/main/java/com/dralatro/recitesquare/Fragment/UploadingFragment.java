/*
 * Uploads a recorded recitation to the server, first mixing it with a background-music track when
 * one is chosen. Arguments from newInstance are read in onCreate into paths and mix rates.
 * onCreateView then either uploads the recording directly or, on an IO thread, makes sure the
 * music WAV exists (copying it from a raw resource through initFile and CopyFile), mixes the two
 * through mixFile, and uploads mix.wav on the main thread. Results are reported only by posting
 * EventBusUtil.UploadEvent codes: 1 after a server response, 0 on mix or network failure, and 3
 * when the file to send is missing.
 */
package com.dralatro.recitesquare.Fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.Music;
import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.Tools.AudioMixer;
import com.dralatro.recitesquare.Tools.MyFactory;
import com.dralatro.recitesquare.Tools.PcmToWavUtil;
import com.dralatro.recitesquare.module.api.CommonQueryMap;
import com.dralatro.recitesquare.module.api.ReciteApi;
import com.dralatro.recitesquare.module.api.RetrofitManager;
import com.dralatro.recitesquare.module.controller.fragment.BaseFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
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

public class UploadingFragment extends BaseFragment {
    private static final String TAG = "UploadingFragment";
    private View rootView;
    Unbinder unbinder;
    ImageView upUploading;


    /**
     * Recording file path, read from the "path" argument; mixFile uses it as the voice input.
     */
    private String path;
    private String musicPath;         //背景音乐所在路径
    /**
     * Fixed at <sdcard>/record/mix.wav in onCreate, so each mix overwrites the same file.
     */
    private String newPath;         //混音路径
    /**
     * Folder holding cached copies of music resources; onCreateView creates it before any copy is
     * made.
     */
    private String musicDir;
    private MResource resource;      //背诵资源
    private Music music;
    /**
     * When absent from the arguments, rate_v defaults to 1.0 and rate_m to 0.0 in onCreate.
     */
    private float rate_v;               //语音混音比例
    private float rate_m;               //音乐混音比例

    /**
     * Set only when the server answers an upload; onCreateView checks it so a view rebuilt from
     * the cached rootView does not upload again.
     */
    private boolean haveUpload = false;

    /**
     * Combined in onCreate into the cached music name, e.g. music id 7 gives
     * <sdcard>/Bgm/bgm_7.wav.
     */
    private String m_dir = "/Bgm/";
    private String m_pre = "bgm_";

    /**
     * One mixer per fragment; mixFile registers a fresh listener on each call so chunks go to that
     * call's output stream.
     */
    private AudioMixer audioMixer;

    public UploadingFragment() {
        // Required empty public constructor
        audioMixer = AudioMixer.createAudioMixer();
    }


    /**
     * Stores every input in the argument Bundle under the keys onCreate reads back, so both sides
     * must use the same key strings.
     */
    public static UploadingFragment newInstance(MResource resource, String record, Music music, float rate_v, float rate_m) {
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        args.putSerializable("path", record);
        args.putSerializable("music", music);
        args.putSerializable("rate_v", rate_v);
        args.putSerializable("rate_m", rate_m);

        UploadingFragment fragment = new UploadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resource = (MResource) getArguments().getSerializable("resource");
        path = getArguments().getString("path");
        music = (Music) getArguments().get("music");
        rate_v = getArguments().getFloat("rate_v",1.0f);
        rate_m = getArguments().getFloat("rate_m",0.0f);
        // Paths are derived once here; music must be non-null because its id names the cached
        // file.
        musicDir = MyFactory.getSdcardPath(getActivity()) + m_dir;
        musicPath = musicDir + m_pre + music.getId() + ".wav";
        String newDir = MyFactory.getSdcardPath(getActivity()) + "/record/";
        File file = new File(newDir);
        // mkdir creates only the last folder level, so the SD-card path itself must already exist.
        if (!file.exists()) file.mkdir();
        newPath = newDir + "mix.wav";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (null == rootView) {
            // First creation only: rootView is kept across view recreation, so inflating and
            // starting the uploading animation happen once.
            rootView = inflater.inflate(R.layout.fragment_uploading, container, false);
            unbinder = ButterKnife.bind(this, rootView);
            ((AnimationDrawable) upUploading.getBackground()).start();
        } else {
            // Bindings are cleared in onDestroyView, so a reused rootView must be bound again.
            unbinder = ButterKnife.bind(this, rootView);
        }
        Log.d(TAG, "onCreateView: " + haveUpload);
        if (!haveUpload) {
            // An m_id of 0 sends the raw recording unmixed; any other value is used as the raw
            // resource id that CopyFile reads.
            if (music.getM_id() == 0) {
                Log.d(TAG, "onCreateView: m_id = 0");
                uploadRecord(new File(path));
            }
            else {
                Log.d(TAG, "onCreateView: m_id = " + music.getM_id());
                // The folder must exist before CopyFile opens an output stream inside it.
                File file = new File(musicDir);
                if (!file.exists()) {
                    file.mkdir();
                }


                // Runs on an IO thread and emits one Boolean: an existing cached music file skips
                // the copy, a failed copy emits false, otherwise mixFile's result is emitted.
                Observable.create((ObservableEmitter<Boolean> emitter) -> {
                    File musicFile = new File(musicPath);
                    if (musicFile.exists()) {
                        Log.d(TAG, "call: exist");
                        emitter.onNext(mixFile());
                    } else {
                        Boolean initMusic = initFile();
                        if (!initMusic) {
                            emitter.onNext(initMusic);
                        } else {
                            emitter.onNext(mixFile());
                        }
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                Log.d(TAG, "===onNext: " + Thread.currentThread().getName());
                                File file = new File(newPath);
                                // mix.wav stays from the last upload, so it counts only when this
                                // mix succeeded.
                                if (aBoolean && file.exists()) {
                                    Log.d(TAG, "onNext: mix success");
                                    uploadRecord(file);
                                } else {
                                    Log.d(TAG, "onNext: mix can't find file");

                                    EventBus.getDefault().post(new EventBusUtil.UploadEvent(0));
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any exception thrown inside the emitter lambda arrives here and
                                // is reported with the same failure code 0.
                                Log.e(TAG, "onError: not exist");
                                EventBus.getDefault().post(new EventBusUtil.UploadEvent(0));
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears upUploading; every onCreateView binds again, so bind and unbind calls stay
        // paired.
        unbinder.unbind();

    }

    /**
     * Sends the file as a multipart upload carrying the resource id, the lost-word count and score
     * from music, and the shared query map. When the file is missing it posts code 3 and sends
     * nothing.
     */
    private void uploadRecord(File file) {
        if (!file.exists()) {
            EventBus.getDefault().post(new EventBusUtil.UploadEvent(3));
            return;
        }
        Map<String, Object> map = CommonQueryMap.INSTANCE.get();
        HashMap<String, RequestBody> bodyMap = new HashMap<>();
        RetrofitManager.Companion.addMultiPart(bodyMap, "resource_id", String.valueOf(resource.getId()));
        RetrofitManager.Companion.addMultiPart(bodyMap, "audio", file);
        RetrofitManager.Companion.addMultiPart(bodyMap, "file_extension", ".wav");
        RetrofitManager.Companion.addMultiPart(bodyMap, "word_count_diff", String.valueOf(music.getLostWord()));
        RetrofitManager.Companion.addMultiPart(bodyMap, "origin_score", String.valueOf(music.getScore()));

        ReciteApi.INSTANCE.getServer().requestUploadRecite(map, bodyMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        // Set before posting success, so any later onCreateView skips the whole
                        // upload path.
                        haveUpload = true;

                        EventBus.getDefault().post(new EventBusUtil.UploadEvent(1));
                    }

                    @Override
                    public void onError(Throwable e) {
                        EventBus.getDefault().post(new EventBusUtil.UploadEvent(0));

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Mixes the recording and the music into raw PCM at the cache file tempMix, passing 1024 to
     * mixAudios, then converts that PCM to WAV at newPath. Returns whether newPath exists
     * afterwards; any exception is printed and yields false. Called only from the IO-thread
     * emitter in onCreateView.
     */
    private boolean mixFile() {
        // The two arrays are parallel: index 0 pairs the recording with rate_v, index 1 pairs the
        // music with rate_m.
        File[] mix_list = {new File(path), new File(musicPath)};
        float rate_list[] = {rate_v, rate_m};
        boolean result = false;
        try {
            //存储生成的临时音频
            File mixTempFile = new File(getActivity().getExternalCacheDir().getPath() + "/tempMix");
            if (mixTempFile.exists()) {
                mixTempFile.delete();
            }

            //写音频流到文件
            final FileOutputStream mixTempOutStream = new FileOutputStream(mixTempFile);
            audioMixer.setOnAudioMixListener(new AudioMixer.OnAudioMixListener() {
                @Override
                public void onMixing(byte[] mixBytes) throws IOException {
                    // Each mixed chunk is written as it arrives; the stream is closed once
                    // mixAudios has returned or thrown.
                    mixTempOutStream.write(mixBytes);
                }

                @Override
                public void onMixError(int errorCode) {
                    Log.d(TAG, "onMixError: " + errorCode);
                }

                @Override
                public void onMixComplete() {
                    Log.d(TAG, "onMixComplete: ");

                }
            });

            try {
                // The stream is closed before pcmToWav runs, so the PCM on disk is complete when
                // it is read back from the same tempMix path.
                audioMixer.mixAudios(mix_list, 1024, rate_list);
            } finally {
                mixTempOutStream.close();
            }

            //混音完成后，生成wav音频
            new PcmToWavUtil().pcmToWav(getContext().getExternalCacheDir().getPath() + "/tempMix", newPath);

            result = new File(newPath).exists();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the music resource to musicPath and returns false only when that copy throws
     * IOException; the emitter then reports the mix as failed.
     */
    private boolean initFile() {
        try {
            CopyFile(musicPath);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "initFile: error");
            return false;
        }
        return true;
    }

    /**
     * Replaces fileName with the bytes of raw resource music.getM_id(), copied in 1024-byte
     * blocks. The finally closes whichever streams were opened, whether or not the copy finished.
     */
    private void CopyFile(String fileName) throws IOException {
        File desFile = new File(fileName);
        if (desFile.exists()) {
            desFile.delete();
        }
        FileOutputStream fos = null;
        InputStream ips = null;
        try {

            fos = new FileOutputStream(desFile);
            ips = getResources().openRawResource(music.getM_id());
            ips.available();
            byte[] b = new byte[1024];
            int i = 0;
            // read returns the number of bytes it filled, so only those i bytes are written; -1
            // marks the end of the resource.
            while ((i = ips.read(b)) != -1) {
                fos.write(b, 0, i);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (ips != null) {
                ips.close();
            }
        }

    }

}
