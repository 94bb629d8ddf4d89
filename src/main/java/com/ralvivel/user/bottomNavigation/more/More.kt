/*
 * Shows the signed-in user's name, app UID and profile image from their Firestore "users"
 * document, and acts as a menu that opens other screens. A live snapshot listener, keyed by the
 * FirebaseAuth uid, fills the views. It is attached in onViewCreated, re-attached on
 * pull-to-refresh and removed in onDestroyView. The profile image can be replaced from the camera
 * or the photo picker, or removed. A new image is uploaded to Storage at profileImages/<uid>.jpg,
 * and its download URL is merged into the user document, which the listener then shows. The
 * activity-result launchers are property initializers, so they are registered while the fragment
 * is being constructed, before it is created.
 */
package com.ralvivel.user.bottomNavigation.more

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.ralvivel.user.Games.Free
import com.ralvivel.user.R
import com.ralvivel.user.auth.SignInActivity
import com.ralvivel.user.internet.Internet
import com.ralvivel.user.mintPlay.Four
import com.ralvivel.user.soloPlayer.Solo
import com.ralvivel.user.twoPlayer.Two

class More : Fragment() {

    private lateinit var imgProfile: ImageView
    private lateinit var txtName: TextView
    private lateinit var txtUid: TextView
    private lateinit var imgProfileBg: ImageView
    private lateinit var btnCopyUid: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var auth: FirebaseAuth
    /**
     * At most one registration is live at a time, because observeUserData removes the previous one
     * before storing a new one.
     */
    private var userListener: ListenerRegistration? = null

    private val firestore = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance().reference
    /**
     * Holds the MediaStore entry the camera writes into between launching the capture intent and
     * receiving its result, because that result carries only a result code.
     */
    private var cameraImageUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        auth = FirebaseAuth.getInstance()

        // ---------------- INIT VIEWS ----------------
        imgProfile = view.findViewById(R.id.imgProfile)
        imgProfileBg = view.findViewById(R.id.imgProfileBg)
        txtName = view.findViewById(R.id.txtName)
        txtUid = view.findViewById(R.id.txtUid)
        btnCopyUid = view.findViewById(R.id.btnCopyUid)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        swipeRefresh.setColorSchemeResources(R.color.blue)

        // Returns at once when nobody is signed in, leaving the "Loading..." texts set below in
        // place.
        observeUserData()

        // Pull to refresh re-attaches the user data listener
        swipeRefresh.setOnRefreshListener {
            // The spinner is cleared inside the snapshot callback, which runs on the first
            // snapshot or error the new listener delivers.
            observeUserData()
        }

        imgProfile.setOnClickListener { showProfileOptions() }
        btnCopyUid.setOnClickListener { copyUid() }

        view.findViewById<TextView>(R.id.btnLogout).setOnClickListener { logout() }

        // Each menu entry goes through openFragment, so returning with back rebuilds this view and
        // re-attaches the listener.
        view.findViewById<TextView>(R.id.practiceGames).setOnClickListener { openFragment(Free()) }
        view.findViewById<TextView>(R.id.soloGames).setOnClickListener { openFragment(Solo()) }
        view.findViewById<TextView>(R.id.twoPlayerGames).setOnClickListener { openFragment(Two()) }
        view.findViewById<TextView>(R.id.mintPlay).setOnClickListener { openFragment(Four()) }
        view.findViewById<TextView>(R.id.fst).setOnClickListener { openFragment(Profile()) }
        view.findViewById<TextView>(R.id.history).setOnClickListener { openFragment(Wallethistory()) }
        view.findViewById<TextView>(R.id.phistory).setOnClickListener { openFragment(Redeem()) }
        view.findViewById<TextView>(R.id.thrd).setOnClickListener { openFragment(Terms()) }
        view.findViewById<TextView>(R.id.third).setOnClickListener { openFragment(Privacy()) }
        // Unlike the other entries, this one starts a separate activity rather than replacing the
        // fragment.
        view.findViewById<TextView>(R.id.inter).setOnClickListener {
            startActivity(Intent(requireContext(), Internet::class.java))
        }
        view.findViewById<TextView>(R.id.thirdd).setOnClickListener { openFragment(Referral()) }
        view.findViewById<TextView>(R.id.thirds).setOnClickListener { openFragment(Help()) }
        txtName.text = "Loading..."
        txtUid.text = "UID: Loading..."
    }

    override fun onDestroyView() {
        super.onDestroyView()
        userListener?.remove()   // No snapshots reach the views once they are gone
    }

    // ---------------- USER DATA ----------------

    private fun observeUserData() {

        val user = auth.currentUser ?: return

        // Without this removal, every pull-to-refresh would stack another listener on the same
        // document.
        userListener?.remove()

        userListener = firestore.collection("users")
            .document(user.uid)
            .addSnapshotListener { snapshot, error ->

                swipeRefresh.isRefreshing = false

                // An error, an absent snapshot or a missing document leaves the views as they
                // were; the spinner has already been stopped above.
                if (error != null || snapshot == null || !snapshot.exists()) return@addSnapshotListener

                // Kept as a guard, though onDestroyView removes the listener: after the fragment leaves
                // its activity, Glide.with(this) and the views are no longer usable.
                if (!isAdded || context == null || isDetached) return@addSnapshotListener

                // A missing "name" field shows as empty text, and a missing "appUid" field shows
                // as "UID: N/A".
                txtName.text = snapshot.getString("name") ?: ""
                txtUid.text = "UID: ${snapshot.getString("appUid") ?: "N/A"}"

                val profileUrl = snapshot.getString("profileImage")

                if (!profileUrl.isNullOrEmpty()) {

                    // The foreground image falls back to ic_account while loading and on failure.
                    // The background load below has no fallback.
                    Glide.with(this)
                        .load(profileUrl)
                        .placeholder(R.drawable.ic_account)
                        .error(R.drawable.ic_account)
                        .into(imgProfile)

                    Glide.with(this)
                        .load(profileUrl)
                        .into(imgProfileBg)

                } else {

                    // Reached when "profileImage" is absent, null or empty, for example after
                    // removeProfileImage writes null. The background is cleared rather than left
                    // showing the old picture.
                    imgProfile.setImageResource(R.drawable.ic_account)
                    imgProfileBg.setImageDrawable(null)
                }
            }
    }

    // ---------------- COPY UID ----------------

    private fun copyUid() {

        // Takes the UID from the displayed text, so "UID: AB12" copies "AB12". Before data arrives
        // it copies "Loading...", and without an appUid it copies "N/A".
        val uid = txtUid.text.toString().replace("UID:", "").trim()

        val clipboard =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        clipboard.setPrimaryClip(ClipData.newPlainText("UID", uid))

        Toast.makeText(requireContext(), "UID copied", Toast.LENGTH_SHORT).show()
    }

    // ---------------- PROFILE OPTIONS ----------------

    private fun showProfileOptions() {

        val dialog = BottomSheetDialog(requireContext())
        // Inflated with no parent because the dialog supplies the container in setContentView.
        val view = layoutInflater.inflate(R.layout.bottom_sheet_profile, null)

        dialog.setContentView(view)

        // Each option dismisses the sheet first, so the sheet is closed before the camera, the
        // picker or the removal starts.
        view.findViewById<View>(R.id.optionCamera)
            .setOnClickListener {
                dialog.dismiss()
                openCamera()
            }

        view.findViewById<View>(R.id.optionGallery)
            .setOnClickListener {
                dialog.dismiss()
                // Limits the system photo picker to images; the chosen Uri arrives in
                // pickImageLauncher.
                pickImageLauncher.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly
                    )
                )
            }

        view.findViewById<View>(R.id.optionRemove)
            .setOnClickListener {
                dialog.dismiss()
                removeProfileImage()
            }

        dialog.show()
    }

    // ---------------- OPEN CAMERA ----------------

    private fun openCamera() {

        // The capture flow starts directly only when CAMERA is already granted. Otherwise the
        // permission launcher continues it after the user answers.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openCameraInternal()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * A grant goes straight on to openCameraInternal; a denial only shows a toast.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->

            if (granted) openCameraInternal()
            else Toast.makeText(
                requireContext(),
                "Camera permission denied",
                Toast.LENGTH_SHORT
            ).show()
        }

    private fun openCameraInternal() {

        // Title and JPEG MIME type for the new, still-empty MediaStore row that the camera app
        // will fill.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "profile")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }

        // insert returns the content Uri of that row, or null if the insert fails. In that case
        // the result callback below finds no Uri and uploads nothing.
        cameraImageUri = requireContext().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)

        cameraLauncher.launch(intent)
    }

    /**
     * The picker returns null when the user backs out, and nothing is uploaded.
     */
    private val pickImageLauncher =
        registerForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            if (uri != null) uploadImage(uri)
        }

    /**
     * Only RESULT_OK triggers an upload, using the Uri saved before launch; a cancelled capture
     * does nothing here.
     */
    private val cameraLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == Activity.RESULT_OK) {
                cameraImageUri?.let { uri ->
                    uploadImage(uri)
                }
            }
        }

    // ---------------- UPLOAD IMAGE ----------------

    private fun uploadImage(uri: Uri) {

        val user = auth.currentUser ?: return
        val userId = user.uid

        // The object path depends only on the uid, so each upload overwrites the previous image,
        // and removeProfileImage deletes the same object.
        val ref = storage.child("profileImages/$userId.jpg")

        ref.putFile(uri).addOnSuccessListener {
            // The download URL is fetched only after putFile succeeds. The merge write changes
            // "profileImage" and leaves the document's other fields as they are.
            ref.downloadUrl.addOnSuccessListener { url ->
                firestore.collection("users")
                    .document(userId)
                    .set(mapOf("profileImage" to url.toString()), SetOptions.merge())

                // Shows the new image right away, unless the fragment has left its activity meanwhile.
                // The snapshot listener also reloads it once the Firestore write lands.
                if (!isAdded) return@addOnSuccessListener
                Glide.with(this).load(url).into(imgProfile)
            }
        }
    }

    private fun removeProfileImage() {

        val user = auth.currentUser ?: return
        val userId = user.uid

        // Merging a null value stores null in "profileImage" rather than deleting the field. The
        // listener then takes the else branch and shows the default icon.
        firestore.collection("users")
            .document(userId)
            .set(mapOf("profileImage" to null), SetOptions.merge())

        storage.child("profileImages/$userId.jpg").delete()

        // Sets the default icon at once, without waiting for the Firestore write to come back
        // through the listener.
        imgProfile.setImageResource(R.drawable.ic_account)
    }

    private fun logout() {
        // After signing out, the sign-in screen is started and the host activity is finished, so
        // back does not return to this signed-out screen.
        auth.signOut()
        startActivity(Intent(requireContext(), SignInActivity::class.java))
        requireActivity().finish()
    }

    private fun openFragment(fragment: Fragment) {
        // replace destroys this fragment's view, which removes the listener. addToBackStack lets
        // back restore this fragment, whose onViewCreated then attaches the listener again.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
