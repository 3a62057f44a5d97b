/*
 * Shows the upload-succeeded screen, whose button opens the poetry screen for the uploaded
 * resource and closes the current activity. The resource is stored serialized in the arguments. On
 * click, its id becomes the ARG_POETRY_ID value that IDManager puts in the data URI it gives
 * PoetryActivity.
 */
package com.dralatro.recitesquare.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.IDManager;
import com.dralatro.recitesquare.R;

/**
 * 上传成功：可以去诗词页看自己的作品。
 */
public class UploadSuccessFragment extends Fragment {

    public static UploadSuccessFragment newInstance(MResource resource) {
        UploadSuccessFragment fragment = new UploadSuccessFragment();
        Bundle args = new Bundle();
        args.putSerializable("resource", resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_success, container, false);
        MResource resource = (MResource) requireArguments().getSerializable("resource");
        view.findViewById(R.id.upload_go).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Passed as a string; dispatch turns every bundle value into URI text anyway, so id 42
            // ends up as ARG_POETRY_ID=42.
            bundle.putString("ARG_POETRY_ID", String.valueOf(resource.getId()));
            IDManager.INSTANCE.dispatch(getContext(), "ACTION_POETRY", bundle);
            // Finished after dispatch has asked for the poetry screen, so Back does not return to
            // this screen.
            requireActivity().finish();
        });
        return view;
    }
}
