/*
 * Holds typed references to the views of the wallet layout, all inside a SwipeRefreshLayout root.
 * These are a Withdraw button, balance and earning labels, a month label, and daily bonus views
 * with a countdown label. Callers obtain it through inflate, which builds R.layout.fragment_wallet
 * and passes the root to bind, or through bind on an existing root. bind resolves eleven child
 * views by ID in a fixed order and takes swipeRefresh from the root itself. The first missing ID
 * aborts with its resource name, so a binding is never returned with some fields unset.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralvivel.user.R;

public final class FragmentWalletBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * The field name keeps the capital W of its layout ID, R.id.Withdraw.
   */
  @NonNull
  public final Button Withdraw;

  @NonNull
  public final LinearLayout bonusLayout;

  @NonNull
  public final TextView bonusReward;

  @NonNull
  public final TextView bonusTitle;

  @NonNull
  public final TextView countdownText;

  @NonNull
  public final LinearLayout dailyBonus;

  /**
   * Same object as rootView, because the layout root is the refresh container itself.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView txtMonthEarning;

  @NonNull
  public final TextView txtMonthLabel;

  @NonNull
  public final TextView txtTodayEarning;

  @NonNull
  public final TextView txtTotalBalance;

  @NonNull
  public final TextView txtWithdrawableBalance;

  private FragmentWalletBinding(@NonNull SwipeRefreshLayout rootView, @NonNull Button Withdraw,
      @NonNull LinearLayout bonusLayout, @NonNull TextView bonusReward, @NonNull TextView bonusTitle,
      @NonNull TextView countdownText, @NonNull LinearLayout dailyBonus,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView txtMonthEarning,
      @NonNull TextView txtMonthLabel, @NonNull TextView txtTodayEarning,
      @NonNull TextView txtTotalBalance, @NonNull TextView txtWithdrawableBalance) {
    this.rootView = rootView;
    this.Withdraw = Withdraw;
    this.bonusLayout = bonusLayout;
    this.bonusReward = bonusReward;
    this.bonusTitle = bonusTitle;
    this.countdownText = countdownText;
    this.dailyBonus = dailyBonus;
    this.swipeRefresh = swipeRefresh;
    this.txtMonthEarning = txtMonthEarning;
    this.txtMonthLabel = txtMonthLabel;
    this.txtTodayEarning = txtTodayEarning;
    this.txtTotalBalance = txtTotalBalance;
    this.txtWithdrawableBalance = txtWithdrawableBalance;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params during inflation; attaching is done separately
    // below, only when attachToParent is true, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_wallet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWalletBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes id first, so leaving this block by break carries the ID of the view that
    // returned null to the message below. For example, with Withdraw through dailyBonus present
    // but txtMonthEarning absent, six lookups succeed and the root cast runs. The seventh lookup
    // then breaks with id equal to R.id.txtMonthEarning.
    missingId: {
      id = R.id.Withdraw;
      Button Withdraw = ViewBindings.findChildViewById(rootView, id);
      if (Withdraw == null) {
        break missingId;
      }

      id = R.id.bonusLayout;
      LinearLayout bonusLayout = ViewBindings.findChildViewById(rootView, id);
      if (bonusLayout == null) {
        break missingId;
      }

      id = R.id.bonusReward;
      TextView bonusReward = ViewBindings.findChildViewById(rootView, id);
      if (bonusReward == null) {
        break missingId;
      }

      id = R.id.bonusTitle;
      TextView bonusTitle = ViewBindings.findChildViewById(rootView, id);
      if (bonusTitle == null) {
        break missingId;
      }

      id = R.id.countdownText;
      TextView countdownText = ViewBindings.findChildViewById(rootView, id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.dailyBonus;
      LinearLayout dailyBonus = ViewBindings.findChildViewById(rootView, id);
      if (dailyBonus == null) {
        break missingId;
      }

      // Sits between the lookups but does not touch id. A wrong root type throws
      // ClassCastException here, before the remaining five lookups run.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      id = R.id.txtMonthEarning;
      TextView txtMonthEarning = ViewBindings.findChildViewById(rootView, id);
      if (txtMonthEarning == null) {
        break missingId;
      }

      id = R.id.txtMonthLabel;
      TextView txtMonthLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtMonthLabel == null) {
        break missingId;
      }

      id = R.id.txtTodayEarning;
      TextView txtTodayEarning = ViewBindings.findChildViewById(rootView, id);
      if (txtTodayEarning == null) {
        break missingId;
      }

      id = R.id.txtTotalBalance;
      TextView txtTotalBalance = ViewBindings.findChildViewById(rootView, id);
      if (txtTotalBalance == null) {
        break missingId;
      }

      id = R.id.txtWithdrawableBalance;
      TextView txtWithdrawableBalance = ViewBindings.findChildViewById(rootView, id);
      if (txtWithdrawableBalance == null) {
        break missingId;
      }

      // The root is passed both as rootView and as swipeRefresh, so both fields hold the same
      // object.
      return new FragmentWalletBinding((SwipeRefreshLayout) rootView, Withdraw, bonusLayout,
          bonusReward, bonusTitle, countdownText, dailyBonus, swipeRefresh, txtMonthEarning,
          txtMonthLabel, txtTodayEarning, txtTotalBalance, txtWithdrawableBalance);
    }
    // getResourceName gives the package:type/entry name of the missing ID, which concat appends to
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
