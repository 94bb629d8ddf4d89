/*
 * Wraps the terms layout, whose root is a NestedScrollView and which exposes no child views.
 * inflate builds R.layout.fragment_terms, and bind only checks the root and casts it.
 */
package com.ralvivel.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.ralvivel.user.R;

public final class FragmentTermsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  private FragmentTermsBinding(@NonNull NestedScrollView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTermsBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, a null root is the only case this method checks, and
    // the message gives the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than NestedScrollView throws ClassCastException here.
    return new FragmentTermsBinding((NestedScrollView) rootView);
  }
}
