/*
 * Shows the upload-failed screen. Its retry button posts an UploadEvent with the value 2 on the
 * default EventBus and does nothing else, so the retry is left to whichever subscriber handles
 * that event.
 */
package com.dralatro.recitesquare.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dralatro.recitesquare.Eventbus.EventBusUtil;
import com.dralatro.recitesquare.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 上传失败：可以重新上传。
 */
public class UploadFailureFragment extends Fragment {

    /**
     * Takes no arguments, since the screen shows no data.
     */
    public static UploadFailureFragment newInstance() {
        return new UploadFailureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_failure, container, false);
        view.findViewById(R.id.upload_retry).setOnClickListener(v ->
                EventBus.getDefault().post(new EventBusUtil.UploadEvent(2)));
        return view;
    }
}
