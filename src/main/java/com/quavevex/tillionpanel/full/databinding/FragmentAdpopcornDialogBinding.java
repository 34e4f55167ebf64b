/*
 * Binds a dialog layout that holds two native ad views from ad libraries plus cancel and exit
 * buttons, under a LinearLayout root. inflate produces the tree, and bind finds all four children
 * by id. bind returns an instance only when each child exists. The ad views come back typed as the
 * library classes, through the generic return of findChildViewById.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.igaworks.ssp.part.nativead.AdPopcornSSPNativeAd;
import com.naver.gfpsdk.GfpNativeSimpleAdView;
import com.quavevex.tillionpanel.full.R;

public final class FragmentAdpopcornDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AdPopcornSSPNativeAd adpopcornNativeAd;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final GfpNativeSimpleAdView gfpNativeSimpleAd;

  private FragmentAdpopcornDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AdPopcornSSPNativeAd adpopcornNativeAd, @NonNull Button btnCancel,
      @NonNull Button btnExit, @NonNull GfpNativeSimpleAdView gfpNativeSimpleAd) {
    this.rootView = rootView;
    this.adpopcornNativeAd = adpopcornNativeAd;
    this.btnCancel = btnCancel;
    this.btnExit = btnExit;
    this.gfpNativeSimpleAd = gfpNativeSimpleAd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdpopcornDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdpopcornDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_adpopcorn_dialog, parent, false);
    // addView runs only after inflation, so a parent is required whenever attachToParent is true;
    // passing null then throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdpopcornDialogBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each assignment to id comes before its lookup so that, when the labeled block is left early,
    // id identifies the view that was missing.
    missingId: {
      id = R.id.adpopcorn_native_ad;
      // The generic result is assigned straight to the ad library type, so if the view with this
      // id is of another class a ClassCastException is thrown here rather than the missing-view
      // error.
      AdPopcornSSPNativeAd adpopcornNativeAd = ViewBindings.findChildViewById(rootView, id);
      if (adpopcornNativeAd == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_exit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.gfp_native_simple_ad;
      GfpNativeSimpleAdView gfpNativeSimpleAd = ViewBindings.findChildViewById(rootView, id);
      if (gfpNativeSimpleAd == null) {
        break missingId;
      }

      return new FragmentAdpopcornDialogBinding((LinearLayout) rootView, adpopcornNativeAd,
          btnCancel, btnExit, gfpNativeSimpleAd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported as a NullPointerException carrying the resource name, not as a
    // null return, so bind never yields a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
