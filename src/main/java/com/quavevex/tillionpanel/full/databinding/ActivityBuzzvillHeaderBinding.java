/*
 * View binding for the reward header layout: a LinearLayout root with two required TextViews,
 * textView4 and totalReward. inflate builds the layout, and bind looks up both children in that
 * order, throwing a NullPointerException that names the first missing id. CustomFeedHeader
 * inflates the same layout itself and finds totalReward with findViewById instead of using this
 * class.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavevex.tillionpanel.full.R;

public final class ActivityBuzzvillHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView totalReward;

  private ActivityBuzzvillHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textView4, @NonNull TextView totalReward) {
    this.rootView = rootView;
    this.textView4 = textView4;
    this.totalReward = totalReward;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuzzvillHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuzzvillHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_buzzvill_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuzzvillHeaderBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the throw below.
    int id;
    missingId: {
      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.totalReward;
      TextView totalReward = ViewBindings.findChildViewById(rootView, id);
      if (totalReward == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a root that is not a LinearLayout makes this cast
      // throw ClassCastException.
      return new ActivityBuzzvillHeaderBinding((LinearLayout) rootView, textView4, totalReward);
    }
    // id names the failed lookup: if both views are absent, only textView4 is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
