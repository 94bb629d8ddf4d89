/*
 * The layout is inflated through view binding, and the binding object is discarded once its root
 * is returned. The bottom navigation is hidden in onViewCreated and shown again in onDestroyView.
 */
package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ralvivel.user.R
import com.ralvivel.user.databinding.FragmentTermsBinding

/**
 * Shows R.string.terms_conditions_text, and hides the bottom navigation while this screen is open.
 */
class Terms : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned root to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTermsBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
