package ir.dorravo.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.utils.common.Time
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The SDK's Moshi. Modules enhance it with their adapters while they initialize; every enhance
 * rebuilds [moshi] with all configurations added so far.
 */
class MetrixMoshi {
    private val builder = Moshi.Builder().add(Time::class.java, TimeAdapter().nullSafe())

    var moshi: Moshi = builder.build()
        private set

    @Synchronized
    fun enhance(configuration: (Moshi.Builder) -> Unit) {
        configuration(builder)
        moshi = builder.build()
    }

    fun <T> adapter(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)

    fun <T> adapter(type: Type): JsonAdapter<T> = moshi.adapter(type)

    /** Time travels as its length in milliseconds. */
    private class TimeAdapter : JsonAdapter<Time>() {
        override fun fromJson(reader: JsonReader) = Time(reader.nextLong(), TimeUnit.MILLISECONDS)

        override fun toJson(writer: JsonWriter, value: Time?) {
            writer.value(value!!.toMillis())
        }
    }
}
