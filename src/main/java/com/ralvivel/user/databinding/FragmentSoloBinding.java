/*
 * Holds typed references to the views of the solo layout, inside a NestedScrollView root. These
 * are three LinearLayout sections named first, second and third, three play buttons and three
 * soloLimitText labels. inflate builds R.layout.fragment_solo and passes the root to bind, and
 * bind can also be used on a root inflated elsewhere. bind looks up each view in a fixed order and
 * stops at the first missing one, throwing with its resource name. A caller therefore gets either
 * a binding with every field set or an exception.
 */
package com.ralvivel.user.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvivel.user.R;

public final class FragmentSoloBinding implements ViewBinding {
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
   * Refers to the same NestedScrollView as rootView and getRoot, since the layout root is the
   * scroll view itself.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout second;

  @NonNull
  public final TextView soloLimitText;

  @NonNull
  public final TextView soloLimitText2;

  @NonNull
  public final TextView soloLimitText3;

  @NonNull
  public final LinearLayout third;

  private FragmentSoloBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout first,
      @NonNull Button playfst, @NonNull Button playscnd, @NonNull Button playthrd,
      @NonNull NestedScrollView scrollView, @NonNull LinearLayout second,
      @NonNull TextView soloLimitText, @NonNull TextView soloLimitText2,
      @NonNull TextView soloLimitText3, @NonNull LinearLayout third) {
    this.rootView = rootView;
    this.first = first;
    this.playfst = playfst;
    this.playscnd = playscnd;
    this.playthrd = playthrd;
    this.scrollView = scrollView;
    this.second = second;
    this.soloLimitText = soloLimitText;
    this.soloLimitText2 = soloLimitText2;
    this.soloLimitText3 = soloLimitText3;
    this.third = third;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSoloBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSoloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching happens below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_solo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSoloBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order below. With two views missing, say second and third, the message
    // names second, because the block is left at the first null.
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

      // Taken from the root by cast, not by ID, so it sets no id and cannot trigger the
      // missing-view message. A root that is not a NestedScrollView throws ClassCastException
      // here, before second, the labels and third are checked.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.second;
      LinearLayout second = ViewBindings.findChildViewById(rootView, id);
      if (second == null) {
        break missingId;
      }

      id = R.id.soloLimitText;
      TextView soloLimitText = ViewBindings.findChildViewById(rootView, id);
      if (soloLimitText == null) {
        break missingId;
      }

      id = R.id.soloLimitText2;
      TextView soloLimitText2 = ViewBindings.findChildViewById(rootView, id);
      if (soloLimitText2 == null) {
        break missingId;
      }

      id = R.id.soloLimitText3;
      TextView soloLimitText3 = ViewBindings.findChildViewById(rootView, id);
      if (soloLimitText3 == null) {
        break missingId;
      }

      id = R.id.third;
      LinearLayout third = ViewBindings.findChildViewById(rootView, id);
      if (third == null) {
        break missingId;
      }

      return new FragmentSoloBinding((NestedScrollView) rootView, first, playfst, playscnd, playthrd,
          scrollView, second, soloLimitText, soloLimitText2, soloLimitText3, third);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, which makes the
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
