package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/** Gets the adapter of a property's type for the generated-style adapters. */
internal object AdapterFactory {
    fun <T> adapter(moshi: Moshi, type: Type?, propertyName: String, expression: String): JsonAdapter<T> =
        moshi.adapter(requireNotNull(type) { "No type for $expression" }, emptySet(), propertyName)

    fun <T> createAdapter(moshi: Moshi, type: Type?, propertyName: String, expression: String): JsonAdapter<T> =
        adapter(moshi, type, propertyName, expression)
}

/** Builds the adapters' descriptions. */
internal object StringTable {
    fun lookup(length: Int, value: String, expression: String): String = StringBuilder(length).append(value).toString()

    fun build(length: Int, value: String, expression: String) = lookup(length, value, expression)

    fun buildString(length: Int, value: String, expression: String) = lookup(length, value, expression)
}
