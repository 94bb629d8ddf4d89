// Stand-in for com.google.firebase.firestore.DocumentSnapshot and QuerySnapshot (Cloud Firestore): read-only
// views of documents; numbers convert as Firestore converts them (whole numbers are kept as Long).
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Modifier

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun exists() = data != null
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as String?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()
    fun getBoolean(field: String) = get(field) as Boolean?
    fun getTimestamp(field: String) = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    /** Each document into a new [clazz] made by its no-argument constructor, field by field. */
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { doc ->
        val obj = clazz.getDeclaredConstructor().newInstance()
        for (f in clazz.declaredFields) {
            val value = doc.get(f.name) ?: continue
            if (Modifier.isStatic(f.modifiers)) continue
            f.isAccessible = true
            f.set(obj, when (f.type) {
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
                else -> value
            })
        }
        obj
    }
}
