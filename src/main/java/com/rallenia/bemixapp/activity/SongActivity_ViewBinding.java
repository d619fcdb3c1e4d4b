/*
 * Binds SongActivity's four view fields by id in the form ButterKnife generates, and clears them
 * again on unbind.
 */
package com.rallenia.bemixapp.activity;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rallenia.bemixapp.R;

public class SongActivity_ViewBinding implements Unbinder {
  private SongActivity target;

  /**
   * Each lookup throws an exception naming the field if its view is missing or of another type.
   */
  public SongActivity_ViewBinding(SongActivity target, View source) {
    this.target = target;

    target.listSong = Utils.findRequiredViewAsType(source, R.id.listSong, "field 'listSong'", RecyclerView.class);
    target.layoutData = Utils.findRequiredViewAsType(source, R.id.layoutData, "field 'layoutData'", LinearLayout.class);
    target.txtNoSong = Utils.findRequiredViewAsType(source, R.id.txtNoSong, "field 'txtNoSong'", TextView.class);
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
  }

  /**
   * unbind sets the target to null first, so a second call throws IllegalStateException.
   */
  @Override
  public void unbind() {
    SongActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listSong = null;
    target.layoutData = null;
    target.txtNoSong = null;
    target.searchView = null;
  }
}
