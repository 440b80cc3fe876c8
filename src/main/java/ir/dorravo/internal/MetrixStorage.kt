/*
 * Keeps SDK values in a private SharedPreferences file: single longs, single objects stored as
 * JSON, and mutable sets stored as JSON lists. Every get reads the preferences again and every
 * change writes with apply. That makes a new value visible in memory at once while it reaches disk
 * later. Objects and sets are encoded with whatever Moshi is current when the call runs.
 */
package ir.dorravo.internal

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types

/**
 * Values kept across app runs in SharedPreferences. Objects and sets are stored as JSON written
 * by the SDK's Moshi.
 */
class MetrixStorage(context: Context, private val moshi: MetrixMoshi) {
    private val preferences = context.getSharedPreferences("metrix_storage", Context.MODE_PRIVATE)

    /**
     * The list adapter is asked for on each load and save, not when the set is created. Duplicates
     * in the stored JSON list collapse into one entry when it is loaded.
     */
    fun <T> createStoredSet(key: String, type: Class<T>): PersistedSet<T> =
        PersistedSet(preferences, key) { moshi.adapter(Types.newParameterizedType(List::class.java, type)) }

    fun storedLong(key: String, default: Long): StoredValue<Long> = object : StoredValue<Long>(preferences, key) {
        override fun get() = preferences.getLong(key, default)
        override fun set(value: Long) = preferences.edit().putLong(key, value).apply()
    }

    fun <T> storedObject(key: String, default: T, type: Class<T>): StoredValue<T> =
        object : StoredValue<T>(preferences, key) {
            // A missing key, or JSON that reads as null, gives default; JSON the adapter cannot
            // read makes it throw.
            override fun get(): T = preferences.getString(key, null)?.let { moshi.adapter(type).fromJson(it) } ?: default
            override fun set(value: T) = preferences.edit().putString(key, moshi.adapter(type).toJson(value)).apply()
        }
}

abstract class StoredValue<T>(private val preferences: SharedPreferences, private val key: String) {
    abstract fun get(): T
    abstract fun set(value: T)
    fun delete() = preferences.edit().remove(key).apply()
}

/**
 * A set that is loaded from storage on first use and written back on every change.
 */
class PersistedSet<T>(
    private val preferences: SharedPreferences,
    private val key: String,
    private val adapter: () -> JsonAdapter<List<T>>
) : AbstractMutableSet<T>() {
    /**
     * Loaded once, on the first access to size, add or iterator, and that access holds the set's
     * lock. LinkedHashSet keeps the order of the stored list.
     */
    private val items: MutableSet<T> by lazy {
        LinkedHashSet(preferences.getString(key, null)?.let { adapter().fromJson(it) }.orEmpty())
    }

    override val size: Int get() = synchronized(this) { items.size }

    override fun add(element: T): Boolean = synchronized(this) { items.add(element).also { if (it) save() } }

    override fun iterator(): MutableIterator<T> = synchronized(this) {
        // Iterates over a copy, so changes made during iteration neither throw
        // ConcurrentModificationException nor show up in this iterator.
        val iterator = items.toList().iterator()
        object : MutableIterator<T> {
            private var last: T? = null
            override fun hasNext() = iterator.hasNext()
            override fun next() = iterator.next().also { last = it }
            // Removes the element last returned by next and saves. It locks the set, not the
            // iterator, so the change cannot overlap an add.
            override fun remove() = synchronized(this@PersistedSet) {
                items.remove(last)
                save()
            }
        }
    }

    /**
     * Rewrites the whole set as one JSON list on every change; both callers already hold the set's
     * lock.
     */
    private fun save() = preferences.edit().putString(key, adapter().toJson(items.toList())).apply()
}
