/*
 * Gives typed access to the four required child views of the toolbar header layout, whose root is
 * a LinearLayout. Both inflate overloads build the view tree from the layout resource and pass its
 * root to bind. bind looks up each child by id and either returns a filled instance or throws,
 * naming the first id it could not find. The private constructor is reached only through bind, so
 * every instance holds non-null views.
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

public final class ActivityBuzzvillToolbarHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnRoulette;

  @NonNull
  public final ImageView btnToolbarClose;

  @NonNull
  public final ImageView btnToolbarInquire;

  @NonNull
  public final TextView textView2;

  private ActivityBuzzvillToolbarHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnRoulette, @NonNull ImageView btnToolbarClose,
      @NonNull ImageView btnToolbarInquire, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnRoulette = btnRoulette;
    this.btnToolbarClose = btnToolbarClose;
    this.btnToolbarInquire = btnToolbarInquire;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuzzvillToolbarHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned detached, and layout parameters on the layout's root
    // element are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuzzvillToolbarHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned root is the layout's own view. Attaching is
    // done by hand below, and attachToParent true with a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.activity_buzzvill_toolbar_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuzzvillToolbarHeaderBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups run in field order, and the first null breaks out of the labeled block with id still
    // set to that view, so only a complete set reaches the return.
    missingId: {
      id = R.id.btn_roulette;
      ImageView btnRoulette = ViewBindings.findChildViewById(rootView, id);
      if (btnRoulette == null) {
        break missingId;
      }

      id = R.id.btn_toolbar_close;
      ImageView btnToolbarClose = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarClose == null) {
        break missingId;
      }

      id = R.id.btn_toolbar_inquire;
      ImageView btnToolbarInquire = ViewBindings.findChildViewById(rootView, id);
      if (btnToolbarInquire == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new ActivityBuzzvillToolbarHeaderBinding((LinearLayout) rootView, btnRoulette,
          btnToolbarClose, btnToolbarInquire, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
