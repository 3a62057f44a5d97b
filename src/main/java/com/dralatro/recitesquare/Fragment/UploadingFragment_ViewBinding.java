/*
 * Binds the fragment's up_uploading ImageView into its upUploading field and sets that field back
 * to null on unbind.
 */
package com.dralatro.recitesquare.Fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralatro.recitesquare.R;

public class UploadingFragment_ViewBinding implements Unbinder {
    private UploadingFragment target;

    public UploadingFragment_ViewBinding(UploadingFragment target, View source) {
        this.target = target;

        target.upUploading = Utils.findRequiredViewAsType(source, R.id.up_uploading, "field 'upUploading'", ImageView.class);
    }

    @Override
    public void unbind() {
        UploadingFragment target = this.target;
        // A second unbind fails at once because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.upUploading = null;
    }
}
