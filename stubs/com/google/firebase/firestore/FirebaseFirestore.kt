// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): a small in-memory database,
// one per Application (a new Application, as in each Robolectric test, starts empty). Documents live by path,
// subcollections included; writes apply at once and their tasks and snapshot listeners report afterwards, on
// the main thread.
package com.google.firebase.firestore

import com.google.firebase.StandIns
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {

    internal val db: Db get() = StandIns.perApp("firestore") { Db() }

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val instance = FirebaseFirestore()
        fun getInstance(): FirebaseFirestore = instance
    }
}

/** The documents and the listeners watching them. Stored maps are never changed in place, only replaced. */
internal class Db {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch>()

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }

    private class Watch(val read: () -> Any?, val deliver: (Any?) -> Unit) {
        var last: Any? = null
        var active = true
    }

    fun read(path: String): Map<String, Any?>? = docs[path]

    fun autoId() = (1..20).map { ID_CHARS.random() }.joinToString("")

    /** set (merge or whole) and update (merge, the document must exist), resolving FieldValues. */
    fun write(path: String, fields: Map<String, Any?>, merge: Boolean = true, mustExist: Boolean = false) {
        val old = docs[path]
        if (mustExist && old == null) throw Exception("NOT_FOUND: No document to update: $path")
        val next = HashMap(if (merge && old != null) old else emptyMap())
        for ((key, value) in fields) next[key] = resolve(value, if (merge) old?.get(key) else null)
        docs[path] = next
        changed()
    }

    fun delete(path: String) {
        if (docs.remove(path) != null) changed()
    }

    /** The (id, fields) pairs of a query's result. */
    fun query(q: Query): List<Pair<String, Map<String, Any?>>> {
        var list = docs.entries.filter { it.key.substringBeforeLast('/') == q.path }
            .map { it.key.substringAfterLast('/') to it.value }.sortedBy { it.first }
        for ((field, value) in q.filters) list = list.filter { same(it.second[field], value) }
        q.order?.let { (field, direction) ->
            list = list.filter { it.second.containsKey(field) }
                .sortedWith { a, b -> compare(a.second[field], b.second[field]) }
            if (direction == Query.Direction.DESCENDING) list = list.reversed()
        }
        q.limit?.let { list = list.take(it.toInt()) }
        return list
    }

    /** Reports read() now and again whenever it changes, until the registration is removed. */
    fun watch(read: () -> Any?, deliver: (Any?) -> Unit): ListenerRegistration {
        val w = Watch(read, deliver)
        watches += w
        w.last = read()
        report(w, w.last)
        return ListenerRegistration { w.active = false; watches.remove(w) }
    }

    private fun changed() {
        for (w in watches.toList()) {
            val now = w.read()
            if (now != w.last) { w.last = now; report(w, now) }
        }
    }

    private fun report(w: Watch, value: Any?) = StandIns.post { if (w.active) w.deliver(value) }

    private fun resolve(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue.ServerTimestamp -> Timestamp.now()
        is FieldValue.Increment -> when (old) {
            is Long -> old + value.n
            is Number -> old.toDouble() + value.n
            else -> value.n
        }
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        else -> value
    }

    private fun same(a: Any?, b: Any?) =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a != null && b != null && a.javaClass == b.javaClass && a is Comparable<*> -> (a as Comparable<Any>).compareTo(b)
        else -> (a?.javaClass?.name ?: "").compareTo(b?.javaClass?.name ?: "")
    }
}
