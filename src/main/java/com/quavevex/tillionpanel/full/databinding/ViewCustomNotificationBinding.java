/*
 * Binds a layout whose only exposed view is its LinearLayout root; no child views are looked up,
 * so bind just wraps the given root.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quavevex.tillionpanel.full.R;

public final class ViewCustomNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewCustomNotificationBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCustomNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCustomNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added to the parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_custom_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCustomNotificationBinding bind(@NonNull View rootView) {
    // With no children to find, a null root is the only case rejected; otherwise the cast requires
    // the view to be a LinearLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewCustomNotificationBinding((LinearLayout) rootView);
  }
}
