package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralvivel.user.R

/**
 * Shows the privacy policy of fragment_privacy, and hides the bottom navigation while this screen
 * is open.
 */
class Privacy : Fragment(R.layout.fragment_privacy) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
