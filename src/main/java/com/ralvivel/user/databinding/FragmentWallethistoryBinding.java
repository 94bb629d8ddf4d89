/*
 * Holds typed references to the wallet history layout: a RecyclerView named recyclerWalletHistory
 * and a LinearLayout named tvEmpty, inside a FrameLayout root. inflate builds
 * R.layout.fragment_wallethistory and hands the root to bind. bind requires both views and throws
 * with the resource name of the first one it finds missing.
 */
package com.ralvivel.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvivel.user.R;

public final class FragmentWallethistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView recyclerWalletHistory;

  @NonNull
  public final LinearLayout tvEmpty;

  private FragmentWallethistoryBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView recyclerWalletHistory, @NonNull LinearLayout tvEmpty) {
    this.rootView = rootView;
    this.recyclerWalletHistory = recyclerWalletHistory;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWallethistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWallethistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params only; the root is added below when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_wallethistory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWallethistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // recyclerWalletHistory is checked before tvEmpty, so if both are absent the message names
    // recyclerWalletHistory.
    missingId: {
      id = R.id.recyclerWalletHistory;
      RecyclerView recyclerWalletHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerWalletHistory == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root must be a FrameLayout, matching the return type of getRoot; any other type throws
      // ClassCastException here.
      return new FragmentWallethistoryBinding((FrameLayout) rootView, recyclerWalletHistory, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
