/*
 * View binding for the pop toolbar header layout: a LinearLayout root holding two ImageViews,
 * btnPopRoulette and btnToolbarClose, and a TextView. bind looks them up in that order and throws
 * a NullPointerException naming the first missing id, so a returned binding always has all three
 * fields set.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavevex.tillionpanel.full.R;

public final class ActivityBuzzvillPopToolbarHeaderBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnPopRoulette;

  @NonNull
  public final ImageView btnToolbarClose;

  @NonNull
  public final TextView textView2;

  private ActivityBuzzvillPopToolbarHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnPopRoulette, @NonNull ImageView btnToolbarClose,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnPopRoulette = btnPopRoulette;
    this.btnToolbarClose = btnToolbarClose;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuzzvillPopToolbarHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuzzvillPopToolbarHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. The actual attach happens through addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_buzzvill_pop_toolbar_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuzzvillPopToolbarHeaderBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the throw below.
    int id;
    missingId: {
      id = R.id.btn_pop_roulette;
      ImageView btnPopRoulette = ViewBindings.findChildViewById(rootView, id);
      if (btnPopRoulette == null) {
        break missingId;
      }

      id = R.id.btn_toolbar_close;
      ImageView btnToolbarClose = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarClose == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when all three
      // children exist.
      return new ActivityBuzzvillPopToolbarHeaderBinding((LinearLayout) rootView, btnPopRoulette,
          btnToolbarClose, textView2);
    }
    // id holds the last id tried, which is the missing one. If both btn_toolbar_close and
    // textView2 are absent, the message names btn_toolbar_close.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
