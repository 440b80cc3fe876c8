package ir.dorravo.notification.utils.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Reads and writes a polymorphic base type. The JSON object's [labelKey] names the subtype; an
 * object without it takes the default subtype, and one that cannot be read gives the fallback
 * value when one is set.
 */
internal class RuntimeJsonAdapterFactory<T> private constructor(
    private val baseType: Class<T>,
    private val labelKey: String
) : JsonAdapter.Factory {
    private val subtypes = LinkedHashMap<String, Class<out T>>()
    private val labelsByKey = HashMap<Any, String>()
    private var defaultLabel: String? = null
    private var fallbackValue: T? = null

    fun registerSubtype(label: String, subtype: Class<out T>, key: Any) {
        subtypes[label] = subtype
        labelsByKey[key] = label
    }

    fun registerDefault(key: Any) {
        defaultLabel = labelsByKey[key]
    }

    fun setFallbackValueOnError(value: T) {
        fallbackValue = value
    }

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (Types.getRawType(type) != baseType || annotations.isNotEmpty()) return null
        val adapters = subtypes.mapValues { moshi.adapter<Any>(it.value) }
        val labels: Map<Class<*>, String> = subtypes.entries.associate { it.value to it.key }
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? {
                val value = reader.readJsonValue()
                return try {
                    val label = (value as Map<*, *>)[labelKey] as String? ?: defaultLabel
                    val adapter = adapters[label] ?: throw JsonDataException("Unknown $labelKey: $label")
                    adapter.fromJsonValue(value)
                } catch (e: Exception) {
                    fallbackValue ?: throw e
                }
            }

            /**
             * A value of an unregistered type, like the fallback, is written under its class name,
             * so it reads back as the fallback.
             */
            override fun toJson(writer: JsonWriter, value: Any?) {
                val label = labels[value!!.javaClass]
                val json = LinkedHashMap<Any?, Any?>()
                json[labelKey] = label ?: value.javaClass.simpleName
                if (label != null) json.putAll(adapters.getValue(label).toJsonValue(value) as Map<*, *>)
                writer.jsonValue(json)
            }
        }.nullSafe()
    }

    companion object {
        fun <T> of(baseType: Class<T>, labelKey: String) = RuntimeJsonAdapterFactory(baseType, labelKey)
    }
}
