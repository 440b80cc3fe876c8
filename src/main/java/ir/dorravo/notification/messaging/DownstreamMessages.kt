package ir.dorravo.notification.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.internal.MetrixMoshi

/** One downstream message of a parcel: its type and its still unparsed content. */
class RawMessage(val type: String, val content: Any?)

/** A downstream message type and how to build the adapter that parses its content. */
class MessageDescriptor(val type: String, val adapterFactory: (Moshi) -> JsonAdapter<*>)

class MoshiHolder(val metrixMoshi: MetrixMoshi)

class MessageHandlingException(message: String, cause: Throwable) : Exception(message, cause)

/**
 * The messages of one push. The push's data maps each message type to its content, a JSON
 * object or array (an array holds several messages of the type), given as JSON text or as a
 * value.
 */
internal class DownstreamParcel(val messages: List<RawMessage>) {

    class Adapter(moshi: Moshi) : JsonAdapter<DownstreamParcel>() {
        private val valueAdapter = moshi.adapter(Any::class.java)

        override fun fromJson(reader: JsonReader): DownstreamParcel {
            val messages = mutableListOf<RawMessage>()
            reader.beginObject()
            while (reader.hasNext()) {
                val type = reader.nextName()
                val value = if (reader.peek() == JsonReader.Token.STRING) {
                    reader.nextString().let { text -> runCatching { valueAdapter.fromJson(text) }.getOrDefault(text) }
                } else {
                    reader.readJsonValue()
                }
                if (value is List<*>) value.forEach { messages.add(RawMessage(type, it)) } else messages.add(RawMessage(type, value))
            }
            reader.endObject()
            return DownstreamParcel(messages)
        }

        override fun toJson(writer: JsonWriter, value: DownstreamParcel?) {
            writer.jsonValue(value?.messages?.groupBy({ it.type }, { it.content }))
        }
    }
}
