/*
 * Moshi adapters for notification actions. Actions without fields share a base that ignores
 * whatever value is read and writes an empty object. The url and user-activity adapters read
 * objects field by field and skip fields they do not know. They handle null differently: url may
 * be missing or null, but activity must be present and non-null.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Adapter of an action without properties: any object reads as a new action, and it is written
 * as an empty object.
 */
internal abstract class EmptyActionJsonAdapter<T : NotificationAction>(private val create: () -> T) : JsonAdapter<T>() {
    override fun fromJson(reader: JsonReader): T {
        // skipValue consumes the whole value, whatever its shape, so the reader stays in place for
        // the next field.
        reader.skipValue()
        return create()
    }

    override fun toJson(writer: JsonWriter, value: T?) {
        // The value's contents are not read; any value, null included, is written as {}.
        writer.beginObject().endObject()
    }
}

/**
 * The constructor reference makes a new AppAction on every read.
 */
internal class AppActionJsonAdapter(moshi: Moshi) : EmptyActionJsonAdapter<AppAction>(::AppAction)

internal class DismissActionJsonAdapter(moshi: Moshi) : EmptyActionJsonAdapter<DismissAction>(::DismissAction)

internal class CafeBazaarRateActionJsonAdapter(moshi: Moshi) : EmptyActionJsonAdapter<CafeBazaarRateAction>(::CafeBazaarRateAction)

internal class UrlActionJsonAdapter(moshi: Moshi) : JsonAdapter<UrlAction>() {
    /**
     * Options encodes the field names up front, so selectName returns 0 for "url" and -1 for any
     * other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "url")

    override fun fromJson(reader: JsonReader): UrlAction {
        var url: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> url = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // An unknown field has both its name and its value skipped, so extra keys in
                    // the JSON are read past.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // When url is missing or null this gives UrlAction(null).
        return UrlAction(url)
    }

    override fun toJson(writer: JsonWriter, value_: UrlAction?) {
        // Writing a null action throws; nullable values need the nullSafe wrapper.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.url)
        writer.endObject()
    }
}

internal class UserActivityActionJsonAdapter(moshi: Moshi) : JsonAdapter<UserActivityAction>() {
    private val options: JsonReader.Options = JsonReader.Options.of("activity")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "activityClassName")

    override fun fromJson(reader: JsonReader): UserActivityAction {
        var activityClassName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for "activity" fails at once with unexpectedNull, before the
                // rest of the object is read.
                0 -> activityClassName = stringAdapter.fromJson(reader)
                    ?: throw com.squareup.moshi.internal.Util.unexpectedNull("activityClassName", "activity", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing "activity" field fails with missingProperty only after the whole object has
        // been read.
        return UserActivityAction(
            activityClassName ?: throw com.squareup.moshi.internal.Util.missingProperty("activityClassName", "activity", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: UserActivityAction?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("activity")
        stringAdapter.toJson(writer, value_.activityClassName)
        writer.endObject()
    }
}
