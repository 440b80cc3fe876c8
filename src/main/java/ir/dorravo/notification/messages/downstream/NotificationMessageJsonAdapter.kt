/*
 * Reads and writes NotificationMessage with Moshi's streaming API, using one delegate adapter per
 * field type obtained from the given Moshi. fromJson walks the object key by key, matches each
 * name against the options table by index, and builds the message once the object ends. toJson
 * writes all seven keys in the same order. Reading actions and buttons is delegated, so the
 * adapters this Moshi holds for NotificationAction and NotificationButton decide how those values
 * are parsed.
 */
package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import ir.dorravo.notification.actions.NotificationAction

/**
 * Maps NotificationMessage to JSON. "message_id" is required; the other keys fall back to the
 * constructor's defaults when absent.
 */
class NotificationMessageJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationMessage>() {
    /**
     * The index of each name here is its case number in fromJson. Reordering this list without
     * changing the when branches would put values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "message_id", "title", "content", "update_to_app_version", "action", "buttons", "delayed"
    )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "messageId")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")
    /**
     * The boxed Long type lets a JSON null become a null version instead of an error.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "updateToAppVersion")
    private val nullableActionAdapter: JsonAdapter<NotificationAction?> =
        moshi.adapter(NotificationAction::class.java, emptySet(), "primaryAction")
    private val listOfNotificationButtonAdapter: JsonAdapter<List<NotificationButton>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, NotificationButton::class.java), emptySet(), "buttons"
    )
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "delayed")

    override fun fromJson(reader: JsonReader): NotificationMessage {
        var messageId: String? = null
        var title: String? = null
        var content: String? = null
        var updateToAppVersion: Long? = null
        var primaryAction: NotificationAction? = null
        // These defaults match the constructor's, so a missing key yields an empty button list and
        // delayed false.
        var buttons: List<NotificationButton> = emptyList()
        var delayed = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returned -1, so the name is not in options. Both the name and its
                    // value are skipped, which means unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present message_id whose value is null fails at once; a missing message_id
                // fails only after the whole object is read.
                0 -> messageId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId", "message_id", reader)
                1 -> title = nullableStringAdapter.fromJson(reader)
                2 -> content = nullableStringAdapter.fromJson(reader)
                3 -> updateToAppVersion = nullableLongAdapter.fromJson(reader)
                4 -> primaryAction = nullableActionAdapter.fromJson(reader)
                // An explicit null for buttons or delayed is an error, unlike an absent key, which
                // keeps the default.
                5 -> buttons = listOfNotificationButtonAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("buttons", "buttons", reader)
                6 -> delayed = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("delayed", "delayed", reader)
            }
        }
        reader.endObject()
        // Example: {"message_id":"m1","extra":1} gives a message with id m1; title, content,
        // version and action are null, there are no buttons, and delayed is false.
        return NotificationMessage(
            messageId ?: throw Util.missingProperty("messageId", "message_id", reader),
            title, content, updateToAppVersion, primaryAction, buttons, delayed
        )
    }

    override fun toJson(writer: JsonWriter, value_: NotificationMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Keys are written with the same names fromJson reads, so this output can be read back by
        // fromJson.
        writer.name("message_id")
        stringAdapter.toJson(writer, value_.messageId)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("content")
        nullableStringAdapter.toJson(writer, value_.content)
        writer.name("update_to_app_version")
        nullableLongAdapter.toJson(writer, value_.updateToAppVersion)
        writer.name("action")
        nullableActionAdapter.toJson(writer, value_.primaryAction)
        writer.name("buttons")
        listOfNotificationButtonAdapter.toJson(writer, value_.buttons)
        writer.name("delayed")
        booleanAdapter.toJson(writer, value_.delayed)
        writer.endObject()
    }

    override fun toString(): String =
        "GeneratedJsonAdapter(NotificationMessage)"
}
