/*
 * View binding for the feed ad layout. inflate builds the layout, and bind finds nine required
 * children by id and wraps them, with the ConstraintLayout root, in one immutable holder. A
 * missing child stops binding with a NullPointerException that names the first absent id, so a
 * caller gets either every field filled or no binding at all.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenvitec.buzzad.benefit.presentation.media.DefaultCtaView;
import com.zenvitec.buzzad.benefit.presentation.media.MediaView;
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAdView;
import com.quavevex.tillionpanel.full.R;

public final class ActivityBuzzvillFeedAdBinding implements ViewBinding {
  /**
   * Root returned by getRoot; it is the only view not exposed as a public field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All public fields are final and non-null, because bind calls the constructor only after every
   * lookup has succeeded.
   */
  @NonNull
  public final TextView adCloseText;

  @NonNull
  public final DefaultCtaView adCtaView;

  @NonNull
  public final TextView adDescriptionText;

  @NonNull
  public final ImageView adIconImage;

  @NonNull
  public final MediaView adMediaView;

  @NonNull
  public final LinearLayout adTitleLayout;

  @NonNull
  public final TextView adTitleText;

  @NonNull
  public final TextView cardTitleText;

  @NonNull
  public final NativeAdView nativeAdView;

  private ActivityBuzzvillFeedAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView adCloseText, @NonNull DefaultCtaView adCtaView,
      @NonNull TextView adDescriptionText, @NonNull ImageView adIconImage,
      @NonNull MediaView adMediaView, @NonNull LinearLayout adTitleLayout,
      @NonNull TextView adTitleText, @NonNull TextView cardTitleText,
      @NonNull NativeAdView nativeAdView) {
    this.rootView = rootView;
    this.adCloseText = adCloseText;
    this.adCtaView = adCtaView;
    this.adDescriptionText = adDescriptionText;
    this.adIconImage = adIconImage;
    this.adMediaView = adMediaView;
    this.adTitleLayout = adTitleLayout;
    this.adTitleText = adTitleText;
    this.cardTitleText = cardTitleText;
    this.nativeAdView = nativeAdView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuzzvillFeedAdBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuzzvillFeedAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout params for the root, but always passes false
    // for attach; attaching is done below with addView instead. parent must be non-null when
    // attachToParent is true, since addView is called on it.
    View root = inflater.inflate(R.layout.activity_buzzvill_feed_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuzzvillFeedAdBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out to the throw below.
    int id;
    missingId: {
      id = R.id.ad_close_text;
      // findChildViewById searches the root's descendants, not the root itself.
      TextView adCloseText = ViewBindings.findChildViewById(rootView, id);
      if (adCloseText == null) {
        break missingId;
      }

      id = R.id.ad_cta_view;
      DefaultCtaView adCtaView = ViewBindings.findChildViewById(rootView, id);
      if (adCtaView == null) {
        break missingId;
      }

      id = R.id.ad_description_text;
      TextView adDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (adDescriptionText == null) {
        break missingId;
      }

      id = R.id.ad_icon_image;
      ImageView adIconImage = ViewBindings.findChildViewById(rootView, id);
      if (adIconImage == null) {
        break missingId;
      }

      id = R.id.ad_media_view;
      MediaView adMediaView = ViewBindings.findChildViewById(rootView, id);
      if (adMediaView == null) {
        break missingId;
      }

      id = R.id.ad_title_layout;
      LinearLayout adTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (adTitleLayout == null) {
        break missingId;
      }

      id = R.id.ad_title_text;
      TextView adTitleText = ViewBindings.findChildViewById(rootView, id);
      if (adTitleText == null) {
        break missingId;
      }

      id = R.id.card_title_text;
      TextView cardTitleText = ViewBindings.findChildViewById(rootView, id);
      if (cardTitleText == null) {
        break missingId;
      }

      id = R.id.native_ad_view;
      NativeAdView nativeAdView = ViewBindings.findChildViewById(rootView, id);
      if (nativeAdView == null) {
        break missingId;
      }

      // The cast needs a ConstraintLayout root; any other root type throws ClassCastException here
      // even though every child was found.
      return new ActivityBuzzvillFeedAdBinding((ConstraintLayout) rootView, adCloseText, adCtaView,
          adDescriptionText, adIconImage, adMediaView, adTitleLayout, adTitleText, cardTitleText,
          nativeAdView);
    }
    // id still holds the lookup that failed, so the message names it. For example, if both
    // ad_cta_view and ad_title_text are absent, the lookup order means only ad_cta_view is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
