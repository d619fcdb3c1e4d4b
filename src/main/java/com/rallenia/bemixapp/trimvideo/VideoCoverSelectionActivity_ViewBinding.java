/*
 * Fills VideoCoverSelectionActivity's iv_video and mRecyclerView from its layout by id, and sets
 * them back to null on unbind.
 */
package com.rallenia.bemixapp.trimvideo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rallenia.bemixapp.R;

public class VideoCoverSelectionActivity_ViewBinding implements Unbinder {
  private VideoCoverSelectionActivity target;

  public VideoCoverSelectionActivity_ViewBinding(VideoCoverSelectionActivity target, View source) {
    this.target = target;

    // Throws when the view is missing or of another type, naming the field in the message.
    target.iv_video = Utils.findRequiredViewAsType(source, R.id.iv_video, "field 'iv_video'", ImageView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    VideoCoverSelectionActivity target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_video = null;
    target.mRecyclerView = null;
  }
}
