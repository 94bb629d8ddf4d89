// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): set, update, delete, get
// and snapshot listeners on one document of the in-memory database.
package com.google.firebase.firestore

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {

    private val id get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void> = set(data, null)

    fun set(data: Map<String, Any?>, options: SetOptions?): Task<Void> =
        StandIns.now { firestore.db.write(path, data, merge = options?.merge == true); null }

    /**
     * Dotted keys like "a.b" stay literal top-level fields here; Firestore's update sets the
     * nested field.
     */
    fun update(data: Map<String, Any?>): Task<Void> =
        StandIns.now { firestore.db.write(path, data, mustExist = true); null }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun delete(): Task<Void> = StandIns.now { firestore.db.delete(path); null }

    fun get(): Task<DocumentSnapshot> = StandIns.now { DocumentSnapshot(id, firestore.db.read(path)) }

    @Suppress("UNCHECKED_CAST")
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.db.watch({ firestore.db.read(path) }) {
            listener.onEvent(DocumentSnapshot(id, it as Map<String, Any?>?), null)
        }

    /** Like the one above, removed when the activity stops. */
    fun addSnapshotListener(activity: Activity, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        // Only a LifecycleOwner activity gets removal on stop here; Firestore does it for any
        // Activity.
        val registration = addSnapshotListener(listener)
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) registration.remove()
        })
        return registration
    }
}
