/*
 * Three buttons each open SoloLoadingActivity with a lowercase game name under the extra "GAME".
 * The bottom bar is hidden in onViewCreated and shown again in onDestroyView, so these two
 * callbacks must stay paired.
 */
package com.ralvivel.user.soloPlayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralvivel.user.R
import com.ralvivel.user.databinding.FragmentSoloBinding

/**
 * Solo lobby: each game's button starts SoloLoadingActivity for that game. Hides the bottom
 * navigation while this screen is open.
 */
class Solo : Fragment(R.layout.fragment_solo) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call skips the change when the host activity has no view with this id.
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        val binding = FragmentSoloBinding.bind(view)
        // These strings are lowercase, unlike the uppercase values the two-player lobby sends
        // under its own key.
        binding.playfst.setOnClickListener { play("snake") }
        binding.playscnd.setOnClickListener { play("knife") }
        binding.playthrd.setOnClickListener { play("block") }
    }

    private fun play(game: String) =
        startActivity(Intent(requireContext(), SoloLoadingActivity::class.java).putExtra("GAME", game))

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
