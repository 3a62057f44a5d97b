/*
 * Connects UploadActivity's upTop and upContent fields to views in its layout and routes clicks on
 * up_top to onViewClicked. unbind reverses this and may run only once.
 */
package com.dralatro.recitesquare.Activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dralatro.recitesquare.R;

public class UploadActivity_ViewBinding implements Unbinder {
  private UploadActivity target;

  private View upTopView;

  @UiThread
  public UploadActivity_ViewBinding(UploadActivity target) {
    // ButterKnife.bind(activity) ends up here, and the views are searched for from the window's
    // decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UploadActivity_ViewBinding(final UploadActivity target, View source) {
    this.target = target;

    View view;
    // Throws if up_top is absent, and the description string names the field and method in that
    // error.
    view = Utils.findRequiredView(source, R.id.up_top, "field 'upTop' and method 'onViewClicked'");
    target.upTop = Utils.castView(view, R.id.up_top, "field 'upTop'", ImageButton.class);
    upTopView = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a double tap does not dispatch and finish twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
    target.upContent = Utils.findRequiredViewAsType(source, R.id.up_content, "field 'upContent'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UploadActivity target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.upTop = null;
    target.upContent = null;

    // Removing the listener stops the retained view from keeping the activity reachable through
    // the click callback.
    upTopView.setOnClickListener(null);
    upTopView = null;
  }
}
