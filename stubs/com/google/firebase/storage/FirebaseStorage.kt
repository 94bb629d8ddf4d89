// Stand-in for com.google.firebase.storage (Cloud Storage for Firebase): FirebaseStorage and
// StorageReference. Files are kept in the app's own files dir under "storage/"; a download URL is that
// file's file:// Uri.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {

    val reference = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {

    private val file get() = File(File(StandIns.app.filesDir, "storage"), path)

    fun child(path: String) = StorageReference(if (this.path.isEmpty()) path else "${this.path}/$path")

    /** Copies the content at [uri] into this reference's file. */
    fun putFile(uri: Uri): Task<Void> = StandIns.now {
        val input = StandIns.app.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        null
    }

    val downloadUrl: Task<Uri>
        get() = StandIns.now {
            if (!file.exists()) throw FileNotFoundException("Object does not exist at location: $path")
            Uri.fromFile(file)
        }

    fun delete(): Task<Void> = StandIns.now {
        if (!file.delete()) throw FileNotFoundException("Object does not exist at location: $path")
        null
    }
}
