/*
 * Holds the feed screen's ConstraintLayout root along with its back button, fragment container,
 * status bar view and toolbar. inflate reads the layout resource and delegates to bind, which
 * finds the four children by id in a fixed order. bind throws on the first one missing, reporting
 * its resource name. getRoot returns the same root that bind received, and the children are
 * reached through the public final fields.
 */
package com.quavevex.tillionpanel.full.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavevex.tillionpanel.full.R;

public final class ActivityFeedBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final View statusBar;

  @NonNull
  public final ConstraintLayout toolbar;

  private ActivityFeedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull FragmentContainerView fragmentContainer,
      @NonNull View statusBar, @NonNull ConstraintLayout toolbar) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.fragmentContainer = fragmentContainer;
    this.statusBar = statusBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout attributes are resolved against it; adding to
    // the parent happens separately when attachToParent is set.
    View root = inflater.inflate(R.layout.activity_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.back_button;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.statusBar;
      View statusBar = ViewBindings.findChildViewById(rootView, id);
      if (statusBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // toolbar is a nested ConstraintLayout found by id, separate from the root ConstraintLayout
      // that is cast below.
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityFeedBinding((ConstraintLayout) rootView, backButton, fragmentContainer,
          statusBar, toolbar);
    }
    // getResourceName yields the full package:type/entry form, so the message names the exact
    // missing view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
