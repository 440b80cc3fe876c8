/*
 * Reads and writes a DialogAction as a JSON object with the keys title, content, icon, buttons and
 * inputs. fromJson gathers each value into a local and records in a bitmask which of the three
 * defaulted parameters were present. It then builds the object either directly or through the
 * cached reflective defaults constructor. toJson always writes all five keys in a fixed order.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import ir.dorravo.notification.messages.downstream.NotificationButton
import java.lang.reflect.Constructor

/**
 * Helper class to define and manage the task of reading and writing values to JSON <br/>
 * in the object of type [DialogAction].
 */
internal class DialogActionJsonAdapter(moshi: Moshi) : JsonAdapter<DialogAction>() {
    /**
     * The index order here is what the when branches in fromJson rely on: 0 is title through 4 is
     * inputs.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "title", "content", "icon", "buttons", "inputs"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java, emptySet(), "title"
    )

    private val listOfNotificationButtonAdapter: JsonAdapter<List<NotificationButton>> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, NotificationButton::class.java),
            emptySet(), "buttons"
        )

    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "inputs"
    )

    @Volatile
    private var constructorRef: Constructor<DialogAction>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(DialogAction)"
    }

    override fun fromJson(reader: JsonReader): DialogAction {
        var title: String? = null
        var content: String? = null
        var icon: String? = null
        var buttons: List<NotificationButton>? = null
        var inputs: List<String>? = null
        // All bits start set. The bits 4, 8 and 16 stand for icon, buttons and inputs, the
        // parameters with defaults, and each is cleared when its key appears. Title and content
        // are not tracked and stay null if absent.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    title = nullableStringAdapter.fromJson(reader)
                }

                1 -> {
                    content = nullableStringAdapter.fromJson(reader)
                }

                2 -> {
                    icon = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }

                3 -> {
                    // A missing buttons key falls back to the default, but an explicit JSON null
                    // is rejected with an exception.
                    buttons = listOfNotificationButtonAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("buttons", "buttons", reader)
                    mask0 = mask0 and 8.inv()
                }

                4 -> {
                    inputs = listOfStringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("inputs", "inputs", reader)
                    mask0 = mask0 and 16.inv()
                }

                -1 -> {
                    // Unknown keys are dropped; a repeated known key overwrites the earlier value.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -1 with 4, 8 and 16 cleared is -29, meaning every defaulted key was read, so buttons and
        // inputs are non-null here. If only inputs was missing, the mask is -1 and not 4 and not
        // 8, which is -13, and the synthetic constructor fills in the empty list.
        return if (mask0 == -29) {
            DialogAction(title, content, icon, buttons!!, inputs!!)
        } else {
            val localConstructor = constructorRef ?: DialogAction::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
                .also {
                    this.constructorRef = it
                }
            localConstructor.newInstance(title, content, icon, buttons, inputs, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: DialogAction?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("content")
        nullableStringAdapter.toJson(writer, value_.content)
        writer.name("icon")
        // iconUrl goes out under icon, the same key fromJson reads it from.
        nullableStringAdapter.toJson(writer, value_.iconUrl)
        writer.name("buttons")
        listOfNotificationButtonAdapter.toJson(writer, value_.buttons)
        writer.name("inputs")
        listOfStringAdapter.toJson(writer, value_.inputs)
        writer.endObject()
    }
}
