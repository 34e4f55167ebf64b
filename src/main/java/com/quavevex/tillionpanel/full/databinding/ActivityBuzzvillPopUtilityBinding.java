/*
 * View binding for the pop utility panel: a FrameLayout root with three LinearLayout buttons, a
 * close ImageView, two more ImageViews and three TextViews. bind requires all nine children and
 * throws a NullPointerException naming the first missing id in lookup order.
 * CustomPopUtilityLayoutHandler inflates the same layout directly and finds only btn_poll,
 * btn_survey and btn_attend with findViewById. That handler therefore does not depend on the other
 * six ids being present, while this class does.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavevex.tillionpanel.full.R;

public final class ActivityBuzzvillPopUtilityBinding implements ViewBinding {
  /**
   * FrameLayout root, returned by getRoot and not exposed as a field.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * btnAttend, btnPoll and btnSurvey are LinearLayout containers; the utility handler sets its
   * click listeners on the same ids, so a click anywhere in a container counts.
   */
  @NonNull
  public final LinearLayout btnAttend;

  @NonNull
  public final LinearLayout btnPoll;

  @NonNull
  public final LinearLayout btnSurvey;

  @NonNull
  public final ImageView btnToolbarClose;

  @NonNull
  public final ImageView imageView11;

  @NonNull
  public final ImageView imageView13;

  @NonNull
  public final TextView textView31;

  @NonNull
  public final TextView textView32;

  @NonNull
  public final TextView textView33;

  private ActivityBuzzvillPopUtilityBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnAttend, @NonNull LinearLayout btnPoll,
      @NonNull LinearLayout btnSurvey, @NonNull ImageView btnToolbarClose,
      @NonNull ImageView imageView11, @NonNull ImageView imageView13, @NonNull TextView textView31,
      @NonNull TextView textView32, @NonNull TextView textView33) {
    this.rootView = rootView;
    this.btnAttend = btnAttend;
    this.btnPoll = btnPoll;
    this.btnSurvey = btnSurvey;
    this.btnToolbarClose = btnToolbarClose;
    this.imageView11 = imageView11;
    this.imageView13 = imageView13;
    this.textView31 = textView31;
    this.textView32 = textView32;
    this.textView33 = textView33;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuzzvillPopUtilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuzzvillPopUtilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only for layout params. Attaching goes through addView below, so a null parent
    // with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_buzzvill_pop_utility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuzzvillPopUtilityBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the throw below.
    int id;
    missingId: {
      // Lookups run in the order written here, which decides which id the error reports when
      // several are missing.
      id = R.id.btn_attend;
      LinearLayout btnAttend = ViewBindings.findChildViewById(rootView, id);
      if (btnAttend == null) {
        break missingId;
      }

      id = R.id.btn_poll;
      LinearLayout btnPoll = ViewBindings.findChildViewById(rootView, id);
      if (btnPoll == null) {
        break missingId;
      }

      id = R.id.btn_survey;
      LinearLayout btnSurvey = ViewBindings.findChildViewById(rootView, id);
      if (btnSurvey == null) {
        break missingId;
      }

      // Same id name as the close button in the toolbar header layout; each binding looks it up
      // only within its own root.
      id = R.id.btn_toolbar_close;
      ImageView btnToolbarClose = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarClose == null) {
        break missingId;
      }

      id = R.id.imageView11;
      ImageView imageView11 = ViewBindings.findChildViewById(rootView, id);
      if (imageView11 == null) {
        break missingId;
      }

      id = R.id.imageView13;
      ImageView imageView13 = ViewBindings.findChildViewById(rootView, id);
      if (imageView13 == null) {
        break missingId;
      }

      id = R.id.textView31;
      TextView textView31 = ViewBindings.findChildViewById(rootView, id);
      if (textView31 == null) {
        break missingId;
      }

      id = R.id.textView32;
      TextView textView32 = ViewBindings.findChildViewById(rootView, id);
      if (textView32 == null) {
        break missingId;
      }

      id = R.id.textView33;
      TextView textView33 = ViewBindings.findChildViewById(rootView, id);
      if (textView33 == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException after all nine
      // lookups have passed.
      return new ActivityBuzzvillPopUtilityBinding((FrameLayout) rootView, btnAttend, btnPoll,
          btnSurvey, btnToolbarClose, imageView11, imageView13, textView31, textView32, textView33);
    }
    // getResourceName turns the failed id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
