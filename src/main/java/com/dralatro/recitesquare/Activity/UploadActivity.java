/*
 * Runs the upload screen for a recitation. actionStart packs a resource, a recording path, a Music
 * and two float rates into an Intent, and onCreate unpacks them into fields, binds the views,
 * subscribes to EventBus and shows an UploadingFragment built from those values. Each UploadEvent
 * then swaps the fragment in up_content and enables the top button, whose click goes through
 * IDManager to the poetry screen and closes this one. The EventBus subscription lasts from
 * onCreate to onDestroy.
 */
package com.dralatro.recitesquare.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.Music;
import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.Fragment.UploadFailureFragment;
import com.dralatro.recitesquare.Fragment.UploadSuccessFragment;
import com.dralatro.recitesquare.Fragment.UploadingFragment;
import com.dralatro.recitesquare.IDManager;
import com.dralatro.recitesquare.R;
import com.dralatro.recitesquare.util.OnFragmentInteractionListener;
import com.dralatro.recitesquare.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName: UploadActivity
 * @Description: 朗诵上传界面容器类
*/
public class UploadActivity extends AppCompatActivity implements OnFragmentInteractionListener {
    private static final String TAG = "UploadActivity";

    /**
     * Package-private so UploadActivity_ViewBinding can assign both fields during
     * ButterKnife.bind; a click on upTop runs onViewClicked.
     */
    ImageButton upTop;
    FrameLayout upContent;

    private FragmentManager fragmentManager;
    /**
     * Holds the latest transaction; every swap begins a new one because a FragmentTransaction can
     * be committed only once.
     */
    private FragmentTransaction transaction;

    //fragment的参数
    private MResource resource;
    /**
     * Kept after onCreate so that a result code of 2 can rebuild UploadingFragment with the same
     * arguments that initView used.
     */
    private String path;
    private Music music;
    private float rate_v;
    private float rate_m;

    /**
     * The extra keys must match the ones onCreate reads; for example a call with rate_v 0.8
     * arrives in onCreate as rate_v 0.8.
     */
    public static void actionStart(Context context, MResource resource,
                                   String path,
                                   Music music,
                                   float rate_v,
                                   float rate_m){
        Intent intent = new Intent(context,UploadActivity.class);
        intent.putExtra("resource",resource);
        intent.putExtra("path",path);
        intent.putExtra("music",music);
        intent.putExtra("rate_v",rate_v);
        intent.putExtra("rate_m",rate_m);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_upload);
        ButterKnife.bind(this);

        // Subscribed before the first fragment is committed, and unsubscribed in onDestroy so the
        // bus keeps no reference to a destroyed activity.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        resource = (MResource) intent.getSerializableExtra("resource");
        path = intent.getStringExtra("path");
        music = (Music) intent.getSerializableExtra("music");
        // If an extra is missing, getFloatExtra gives rate_v 1.0 and rate_m 0.0.
        rate_v = intent.getFloatExtra("rate_v",1.0f);
        rate_m = intent.getFloatExtra("rate_m",0.0f);
        initView();
    }

    private void initView() {
        fragmentManager = getSupportFragmentManager();
        // The manager is kept in a field because onEvent reuses it for every later swap.
        transaction = fragmentManager.beginTransaction();
        //初始禁用返回按钮
        upTop.setEnabled(false);
        UploadingFragment upLoadingFragment =
                UploadingFragment.newInstance(resource,
                        path,
                        music,
                        rate_v,
                        rate_m);
        transaction.replace(R.id.up_content,upLoadingFragment);
        // A plain commit works here because onCreate runs before any instance state is saved.
        transaction.commit();
    }

    @Override
    public void onFragmentInteraction(String fragmentTag, String action, Bundle data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Converts the resource id to a string, so id 42 is sent as "42" under ARG_POETRY_ID, and then
     * finishes so this screen leaves the back stack.
     */
    public void onViewClicked() {
        //发送新的朗诵意图
        Bundle bundle=new Bundle();
        bundle.putString("ARG_POETRY_ID",
                String.valueOf(resource.getId()));
        IDManager.INSTANCE.dispatch(this,"ACTION_POETRY",bundle);
        finish();
    }

    /**
     * MAIN_ORDERED delivers on the main thread and always queues the event, so the fragment swap
     * runs on the UI thread; it is committed even while the screen is in the background. Codes:
     * 1 success, 0 error, 2 upload again, 3 failure with a lost file. Any other value only
     * re-enables back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventBusUtil.UploadEvent event) {
        // The top button is enabled for every code, including ones that match no branch.
        int result = event.isSuccess();
        //根据返回的上传结果 替换fragment成功或失败界面
        upTop.setEnabled(true);
        if (result == 1) {
            //上传成功
            //替换fragment为上传成功界面
            transaction = fragmentManager.beginTransaction();
            UploadSuccessFragment upSuccessFragment =
                    UploadSuccessFragment.newInstance(resource);
            transaction.replace(R.id.up_content, upSuccessFragment);
            transaction.commitAllowingStateLoss();
        }else if(result == 0){
            //上传出错
            //替换fragment为上传失败界面
            transaction = fragmentManager.beginTransaction();
            UploadFailureFragment upFailureFragment =
                    UploadFailureFragment.newInstance();
            transaction.replace(R.id.up_content, upFailureFragment);
            transaction.commitAllowingStateLoss();
        }else if(result == 2){
            // Rebuilds the uploading fragment from the stored fields, which gives the same
            // arguments as the first attempt.
            transaction = fragmentManager.beginTransaction();
            UploadingFragment upLoadingFragment =
                    UploadingFragment.newInstance(resource,
                            path,
                            music,
                            rate_v,
                            rate_m);
            transaction.replace(R.id.up_content,upLoadingFragment);
            transaction.commitAllowingStateLoss();
        }else if(result == 3){
            //上传失败，存在文件丢失
            //替换fragment为上传失败界面
            transaction = fragmentManager.beginTransaction();
            UploadFailureFragment upFailureFragment =
                    UploadFailureFragment.newInstance();
            transaction.replace(R.id.up_content, upFailureFragment);
            transaction.commitAllowingStateLoss();
            // Only code 3 adds this toast on top of the failure screen; code 0 shows the same
            // fragment without it.
            ToastUtil.showToast(this,
                    R.string.upload_error_file_lost,
                    true);
        }
    }
}
