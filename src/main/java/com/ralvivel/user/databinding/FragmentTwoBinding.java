/*
 * Holds typed references to the views of the two layout, inside a NestedScrollView root: the
 * LinearLayout sections first, second and third and the buttons playfst, playscnd and playthrd.
 * Both inflate overloads build R.layout.fragment_two and route through bind, which checks each
 * view before it constructs the binding. The fields match those of the solo binding without its
 * three limit labels, but this class binds only its own layout.
 */
package com.ralvivel.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvivel.user.R;

public final class FragmentTwoBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout first;

  @NonNull
  public final Button playfst;

  @NonNull
  public final Button playscnd;

  @NonNull
  public final Button playthrd;

  /**
   * Same object as the root; bind casts it from the root instead of looking it up by ID.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout second;

  @NonNull
  public final LinearLayout third;

  private FragmentTwoBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout first,
      @NonNull Button playfst, @NonNull Button playscnd, @NonNull Button playthrd,
      @NonNull NestedScrollView scrollView, @NonNull LinearLayout second,
      @NonNull LinearLayout third) {
    this.rootView = rootView;
    this.first = first;
    this.playfst = playfst;
    this.playscnd = playscnd;
    this.playthrd = playthrd;
    this.scrollView = scrollView;
    this.second = second;
    this.third = third;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here and calls addView afterwards; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_two, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so on a break it names the view that was not found. For
    // example, a layout lacking playthrd yields a message with the resource name of playthrd, even
    // though first, playfst and playscnd were found.
    missingId: {
      id = R.id.first;
      LinearLayout first = ViewBindings.findChildViewById(rootView, id);
      if (first == null) {
        break missingId;
      }

      id = R.id.playfst;
      Button playfst = ViewBindings.findChildViewById(rootView, id);
      if (playfst == null) {
        break missingId;
      }

      id = R.id.playscnd;
      Button playscnd = ViewBindings.findChildViewById(rootView, id);
      if (playscnd == null) {
        break missingId;
      }

      id = R.id.playthrd;
      Button playthrd = ViewBindings.findChildViewById(rootView, id);
      if (playthrd == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView throws ClassCastException here; this step does not
      // change id.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.second;
      LinearLayout second = ViewBindings.findChildViewById(rootView, id);
      if (second == null) {
        break missingId;
      }

      id = R.id.third;
      LinearLayout third = ViewBindings.findChildViewById(rootView, id);
      if (third == null) {
        break missingId;
      }

      // Passes the root twice, once as rootView and once as scrollView, so both fields and getRoot
      // share one object.
      return new FragmentTwoBinding((NestedScrollView) rootView, first, playfst, playscnd, playthrd,
          scrollView, second, third);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
