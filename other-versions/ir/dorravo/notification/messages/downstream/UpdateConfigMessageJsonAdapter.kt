/*
 * Reads and writes UpdateConfigMessage as a JSON object with an "update" key (a string-to-string
 * map) and a "remove" key (a string list), handing each value to a nested Moshi adapter. fromJson
 * records in a bitmask which keys appeared, then calls either the plain constructor or a
 * constructor found by reflection that fills in defaults. toJson always writes both keys.
 */
package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UpdateConfigMessageJsonAdapter(moshi: Moshi) : JsonAdapter<UpdateConfigMessage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("update", "remove")
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            emptySet(),
            "updateValues"
        )
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "removeValues")
    /**
     * Holds the mask-taking constructor after its first reflective lookup, so later parses skip
     * getDeclaredConstructor; volatile so other threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<UpdateConfigMessage>? = null

    override fun fromJson(reader: JsonReader): UpdateConfigMessage? {
        // Starts with every bit set. Reading "update" clears bit 0 and reading "remove" clears bit
        // 1, and a bit still set at the end makes that parameter take its default.
        var mask0: Int = -1
        var update: Map<String, String>? = null
        var remove: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                 0 -> {
                    // An explicit JSON null for either key throws a JsonDataException rather than
                    // falling back to a default.
                    update = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("updateValues", "update", reader)
                    mask0 = mask0 and 1.inv()
                }
                 1 -> {
                    remove = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("removeValues", "remove", reader)
                    mask0 = mask0 and 2.inv()
                }
            }
        }

        reader.endObject()
        // -4 has only bits 0 and 1 clear, so both keys were read and the !! cannot fail. If only
        // "update" came, mask0 is -1 and 1.inv(), which is -2, and the constructor supplies the
        // default for remove.
        if (mask0 == -4) {
            return UpdateConfigMessage(update!!, remove!!)
        } else {
            var localConstructor: Constructor<UpdateConfigMessage>? = constructorRef
            if (localConstructor == null) {
                localConstructor = UpdateConfigMessage::class.java.getDeclaredConstructor(Map::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }

            return localConstructor!!.newInstance(update, remove, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: UpdateConfigMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("update")
        mapOfStringStringAdapter.toJson(writer, value_.update)
        writer.name("remove")
        listOfStringAdapter.toJson(writer, value_.remove)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(UpdateConfigMessage)"
}
