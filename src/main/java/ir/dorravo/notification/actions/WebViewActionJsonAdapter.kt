/*
 * A Moshi adapter that maps a WebViewAction to and from a JSON object whose only known key, "url",
 * feeds webUrl; the nullable string adapter handles the value.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class WebViewActionJsonAdapter(moshi: Moshi) : JsonAdapter<WebViewAction>() {

    private val options: JsonReader.Options = JsonReader.Options.of("url")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "webUrl")

    override fun fromJson(reader: JsonReader): WebViewAction? {
        reader.beginObject()

        var webUrl: String? = null
        while (reader.hasNext()) {
            // selectName returns 0 for "url" and -1 for any other key. Unknown keys are skipped
            // together with their values, and a missing "url" leaves webUrl null.
            when (reader.selectName(this.options)) {
                0 -> webUrl = this.nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WebViewAction(webUrl = webUrl)

    }

    override fun toJson(writer: JsonWriter, value: WebViewAction?) {
        // Only a null WebViewAction is rejected here. A null webUrl is still written, as "url":
        // null.
        value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("url")
        this.nullableStringAdapter.toJson(writer, value.webUrl)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(${WebViewAction::class.java.simpleName})"
}
