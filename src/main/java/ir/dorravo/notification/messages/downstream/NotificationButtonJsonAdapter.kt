/*
 * Converts NotificationButton objects to and from JSON objects whose keys carry a btn_ prefix,
 * reusing adapters obtained from Moshi at construction. fromJson reads keys in any order into
 * locals, clearing mask bits only for action and order. id, content and icon pass through as read,
 * or as null when absent. If both btn_action and btn_order were present, it calls the constructor
 * directly; otherwise a cached reflective constructor fills in the defaults.
 */
package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import ir.dorravo.notification.actions.NotificationAction
import java.lang.reflect.Constructor

class NotificationButtonJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NotificationButton>() {
    /**
     * Indices 0 to 4 here drive the when branches in fromJson, so both must change together.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "btn_id",
            "btn_action",
            "btn_content",
            "btn_icon",
            "btn_order",
        )

    /**
     * Shared by btn_id, btn_content and btn_icon; an absent key and an explicit null both leave
     * the local null, and none of the three touches the mask.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "id",
        )

    private val actionAdapter: JsonAdapter<NotificationAction> =
        moshi.adapter(
            NotificationAction::class.java,
            emptySet(),
            "action",
        )

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.java,
            emptySet(),
            "order",
        )

    @Volatile
    private var constructorRef: Constructor<NotificationButton>? = null

    override fun fromJson(reader: JsonReader): NotificationButton {
        // This 0 is a placeholder: an absent btn_order keeps bit 4 set, and the constructor then
        // uses the declared default rather than 0.
        var order: Int = 0
        // Bits of properties with defaults are cleared once they are read
        var mask: Int = -1
        var id: String? = null
        var action: NotificationAction? = null
        var content: String? = null
        var icon: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    id = nullableStringAdapter.fromJson(reader)
                }

                1 -> {
                    // A JSON null for btn_action throws instead of falling back to the default.
                    action = actionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "action",
                        "btn_action",
                        reader,
                    )
                    // -3 clears bit 1 (value 2), the action slot.
                    mask = mask and -3
                }

                2 -> {
                    content = nullableStringAdapter.fromJson(reader)
                }

                3 -> {
                    icon = nullableStringAdapter.fromJson(reader)
                }

                4 -> {
                    order = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "order",
                        "btn_order",
                        reader,
                    )
                    // -17 clears bit 4 (value 16); bits 2 and 3 stay set because content and icon
                    // never change the mask.
                    mask = mask and -17
                }
            }
        }
        reader.endObject()
        // -1 with bits 1 and 4 cleared is -1 - 2 - 16 = -19, so only a payload holding both keys
        // takes the direct call; the action is then non-null.
        if (mask == -19) {
            // Every property with a default was present
            return NotificationButton(
                id,
                action!!,
                content,
                icon,
                order,
            )
        }
        // Reached when a defaulted key was absent. For example, a payload missing only btn_order
        // gives mask -3, so the constructor keeps the action that was read and defaults order.
        var localConstructor: Constructor<NotificationButton>? = this.constructorRef
        if (localConstructor == null) {
            localConstructor = NotificationButton::class.java.getDeclaredConstructor(
                String::class.java,
                NotificationAction::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            this.constructorRef = localConstructor
        }
        // action may be null here when its key was absent, and the still-set bit 1 makes the
        // constructor ignore it; the final null fills the marker parameter.
        return localConstructor!!.newInstance(
            id,
            action,
            content,
            icon,
            order,
            mask,
            null,
        )
    }

    /**
     * Writes all five keys on each call in options order, with nulls in id, content and icon going
     * through the nullable adapter.
     */
    override fun toJson(writer: JsonWriter, value_: NotificationButton?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("btn_id")
        nullableStringAdapter.toJson(
            writer,
            value_.id,
        )
        writer.name("btn_action")
        actionAdapter.toJson(
            writer,
            value_.action,
        )
        writer.name("btn_content")
        nullableStringAdapter.toJson(
            writer,
            value_.content,
        )
        writer.name("btn_icon")
        nullableStringAdapter.toJson(
            writer,
            value_.icon,
        )
        writer.name("btn_order")
        intAdapter.toJson(
            writer,
            value_.order,
        )
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(NotificationButton)"
    }
}
