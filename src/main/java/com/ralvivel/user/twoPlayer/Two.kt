package com.ralvivel.user.twoPlayer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralvivel.user.R
import com.ralvivel.user.databinding.FragmentTwoBinding

/**
 * Two-player lobby: each game's button starts MatchmakingActivity for that game. Hides the bottom
 * navigation while this screen is open.
 */
class Two : Fragment(R.layout.fragment_two) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call leaves things as they are when the host activity has no bottom_navigation
        // view.
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        val binding = FragmentTwoBinding.bind(view)
        // The key and the casing differ from the solo lobby's "GAME" extra, so a receiver reading
        // "GAME" finds nothing in this intent.
        binding.playfst.setOnClickListener { play("SNAKE") }
        binding.playscnd.setOnClickListener { play("KNIFE") }
        binding.playthrd.setOnClickListener { play("BLOCK") }
    }

    private fun play(game: String) =
        startActivity(Intent(requireContext(), MatchmakingActivity::class.java).putExtra("GAME_TYPE", game))

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
