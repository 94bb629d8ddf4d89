/*
 * Holds typed references to the two views of the referral history layout, a RecyclerView and a
 * LinearLayout named tvEmpty, inside a FrameLayout root. Both inflate overloads inflate
 * R.layout.fragment_referralhistory and pass the root to bind. bind looks up each view under the
 * root and throws with the resource name of the first one it cannot find.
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

public final class FragmentReferralhistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView recyclerFriends;

  @NonNull
  public final LinearLayout tvEmpty;

  private FragmentReferralhistoryBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView recyclerFriends, @NonNull LinearLayout tvEmpty) {
    this.rootView = rootView;
    this.recyclerFriends = recyclerFriends;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReferralhistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReferralhistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout params; the root is added to parent below, only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_referralhistory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReferralhistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // recyclerFriends is checked before tvEmpty, so if both are absent the message names
    // recyclerFriends.
    missingId: {
      id = R.id.recyclerFriends;
      RecyclerView recyclerFriends = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFriends == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      LinearLayout tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type fails this cast with ClassCastException,
      // after both child lookups have passed.
      return new FragmentReferralhistoryBinding((FrameLayout) rootView, recyclerFriends, tvEmpty);
    }
    // Reached only by a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
