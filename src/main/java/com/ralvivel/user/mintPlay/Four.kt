package com.ralvivel.user.mintPlay

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralvivel.user.R

/**
 * Mint play lobby: each game's button starts ThreeMatchmakingActivity for that game at the
 * activity's own entry fee. Hides the bottom navigation while this screen is open.
 */
class Four : Fragment(R.layout.fragment_four) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        view.findViewById<View>(R.id.playfst).setOnClickListener { play("SNAKE3") }
        view.findViewById<View>(R.id.playscnd).setOnClickListener { play("KNIFE3") }
        view.findViewById<View>(R.id.playthrd).setOnClickListener { play("BLOCK3") }
    }

    private fun play(game: String) =
        startActivity(Intent(requireContext(), ThreeMatchmakingActivity::class.java).putExtra("GAME_TYPE", game))

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
