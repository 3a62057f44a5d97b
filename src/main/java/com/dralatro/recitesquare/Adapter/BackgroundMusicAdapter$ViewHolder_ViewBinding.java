/*
 * Fills a BackgroundMusicAdapter.ViewHolder's aMItem and aMBtn from its row view and clears both
 * on unbind.
 */
package com.dralatro.recitesquare.Adapter;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dralatro.recitesquare.R;

public class BackgroundMusicAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BackgroundMusicAdapter.ViewHolder target;

  @UiThread
  public BackgroundMusicAdapter$ViewHolder_ViewBinding(BackgroundMusicAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the row lacks the id or the view has the wrong type, so a holder never
    // gets a null field here.
    target.aMItem = Utils.findRequiredViewAsType(source, R.id.a_m_item, "field 'aMItem'", TextView.class);
    target.aMBtn = Utils.findRequiredViewAsType(source, R.id.a_m_btn, "field 'aMBtn'", ToggleButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BackgroundMusicAdapter.ViewHolder target = this.target;
    // The target reference is nulled first, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aMItem = null;
    target.aMBtn = null;
  }
}
