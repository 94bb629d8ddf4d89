// Stand-in for com.google.firebase.firestore.Query and CollectionReference (Cloud Firestore): whereEqualTo,
// orderBy (documents without the field are left out), limit, get and snapshot listeners over one collection;
// add puts a document under a new id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.StandIns

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val order: Pair<String, Direction>? = null,
    internal val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    /**
     * A null value here also matches documents that lack the field, since a missing field reads as
     * null; Firestore's equality filter matches only documents that contain the field.
     */
    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), order, limit)

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction, limit)

    fun limit(limit: Long) = Query(firestore, path, filters, order, limit)

    fun get(): Task<QuerySnapshot> = StandIns.now { snapshot(firestore.db.query(this)) }

    @Suppress("UNCHECKED_CAST")
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.db.watch({ firestore.db.query(this) }) {
            listener.onEvent(snapshot(it as List<Pair<String, Map<String, Any?>>>), null)
        }

    private fun snapshot(rows: List<Pair<String, Map<String, Any?>>>) =
        QuerySnapshot(rows.map { DocumentSnapshot(it.first, it.second) })
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> =
        StandIns.now { document(firestore.db.autoId()).also { firestore.db.write(it.path, data, merge = false) } }
}
