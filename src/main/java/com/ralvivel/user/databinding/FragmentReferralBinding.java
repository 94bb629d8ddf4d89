/*
 * Holds typed references to the views of the referral layout, so a screen can reach them without
 * repeated lookups. Callers get an instance from either inflate overload, which inflates
 * R.layout.fragment_referral and hands the root to bind. They can also call bind directly on a
 * root that is already inflated. bind checks that every required child exists and stops with the
 * missing view's resource name, so a layout that drops or renames one of these IDs fails when it
 * is bound rather than later as a null.
 */
package com.ralvivel.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralvivel.user.R;

public final class FragmentReferralBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final ImageButton btnCopy;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialButton btnWhatsapp;

  /**
   * Same object as rootView: the layout root is itself the SwipeRefreshLayout, so no child lookup
   * backs this field.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEarnings;

  @NonNull
  public final TextView tvReferralCode;

  private FragmentReferralBinding(@NonNull SwipeRefreshLayout rootView, @NonNull ImageButton btnCopy,
      @NonNull MaterialButton btnShare, @NonNull MaterialButton btnWhatsapp,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEarnings,
      @NonNull TextView tvReferralCode) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnShare = btnShare;
    this.btnWhatsapp = btnWhatsapp;
    this.swipeRefresh = swipeRefresh;
    this.tvEarnings = tvEarnings;
    this.tvReferralCode = tvReferralCode;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReferralBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReferralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only so the root gets layout params from it; attaching is done below, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_referral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReferralBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last ID looked up, so a break out of this block leaves it naming the first
    // missing view. For example, if btnCopy is found but btnShare is not, the message ends in the
    // resource name of btnShare.
    missingId: {
      id = R.id.btnCopy;
      ImageButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnWhatsapp;
      MaterialButton btnWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsapp == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so this step never sets id; a root of another type
      // throws ClassCastException here.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.tvEarnings;
      TextView tvEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvEarnings == null) {
        break missingId;
      }

      id = R.id.tvReferralCode;
      TextView tvReferralCode = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralCode == null) {
        break missingId;
      }

      return new FragmentReferralBinding((SwipeRefreshLayout) rootView, btnCopy, btnShare,
          btnWhatsapp, swipeRefresh, tvEarnings, tvReferralCode);
    }
    // Reached only by a break, with id still holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
