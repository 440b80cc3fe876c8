/*
 * Maps InAppMessageAction to and from a JSON object whose keys id, close and action fill the
 * properties id, closing and action. Each value is decoded by an adapter taken from the Moshi
 * instance, and the nested action goes through whatever adapter Moshi supplies for
 * NotificationAction. Keys that are present clear bits in a mask. The mask decides between a
 * direct constructor call and the defaults constructor found by reflection.
 */
package ir.dorravo.notification.inapp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import ir.dorravo.notification.actions.NotificationAction
import java.lang.reflect.Constructor

class InAppMessageActionJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppMessageAction>() {

    @Volatile
    private var constructorRef: Constructor<InAppMessageAction>? = null

    private val options: JsonReader.Options =
        JsonReader.Options.of("id", "close", "action")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "closing")

    private val nullableActionAdapter: JsonAdapter<NotificationAction?> =
        moshi.adapter(NotificationAction::class.java, emptySet(), "action")

    override fun fromJson(reader: JsonReader): InAppMessageAction {
        var id: String? = null
        // This false is only a placeholder: if close is absent, bit 1 stays set and the defaults
        // constructor substitutes the declared default.
        var closing = false
        var action: NotificationAction? = null
        // Each cleared bit marks a property read from JSON; the rest take constructor defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    // A JSON null for close becomes a JsonDataException naming both the property
                    // and the key, rather than falling back to false.
                    closing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closing", "close", reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    // A JSON null is kept as null and still clears bit 2, so it overrides any
                    // default.
                    action = nullableActionAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                -1 -> {
                    // Unknown keys are skipped together with their full values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -8 means bits 0 to 2 are all cleared. For example, {"close": true} gives -1 & ~2 = -3,
        // so id and action come from defaults via reflection.
        if (mask == -8) {
            return InAppMessageAction(id, closing, action)
        }
        val localConstructor = this.constructorRef
            ?: InAppMessageAction::class.java.getDeclaredConstructor(
                String::class.java,
                Boolean::class.javaPrimitiveType,
                NotificationAction::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Set bits in the mask choose which parameters are defaulted, and null fills the marker
        // slot.
        return localConstructor.newInstance(id, closing, action, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: InAppMessageAction?) {
        // Null values are rejected here, so callers needing nullable values must wrap this adapter
        // with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("close")
        booleanAdapter.toJson(writer, value.closing)
        writer.name("action")
        nullableActionAdapter.toJson(writer, value.action)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InAppMessageAction)"
}
