/*
 * Converts between JSON objects and DownloadAndWebViewAction with Moshi, mapping the JSON keys
 * url, dl_url, package_name, open_immediate, notif_title and time_to_install onto the six
 * constructor properties. fromJson reads every key into a local variable and records which
 * defaulted properties it saw in a bit mask. If all of them appeared, it calls the primary
 * constructor. Otherwise it calls Kotlin's synthetic default-argument constructor, found once by
 * reflection and cached. toJson writes the six keys back in that same fixed order.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import ir.dorravo.utils.common.Time
import java.lang.reflect.Constructor

internal class DownloadAndWebViewActionJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadAndWebViewAction>() {
    /**
     * selectName returns each key's position in this list. The position is also the constructor
     * parameter index that the mask bits use, so reordering keys would send values to the wrong
     * properties and defaults.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "url",
        "dl_url",
        "package_name",
        "open_immediate",
        "notif_title",
        "time_to_install"
    )
    /**
     * Shared by url and notif_title; a JSON null comes back as a Kotlin null instead of failing.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "webUrl"
    )
    /**
     * Serves both dl_url and package_name; it yields null for a JSON null, which fromJson turns
     * into an unexpectedNull error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "downloadUrl"
    )
    /**
     * Built for the primitive boolean type, so a JSON null gives null here and fromJson rejects
     * it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(), "openImmediate"
    )
    private val nullableTimeAdapter: JsonAdapter<Time?> = moshi.adapter(Time::class.java,
        emptySet(), "timeToInstall")

    @Volatile
    private var constructorRef: Constructor<DownloadAndWebViewAction>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DownloadAndWebViewAction)"

    /**
     * Required properties (dl_url, package_name) are checked only after the whole object is read,
     * so a missing one is reported once the closing brace has been consumed.
     */
    override fun fromJson(reader: JsonReader): DownloadAndWebViewAction {
        var webUrl: String? = null
        var downloadUrl: String? = null
        var packageName: String? = null
        // The false is only a placeholder; when open_immediate is absent, bit 3 stays set and the
        // synthetic constructor ignores this value in favour of the declared default.
        var openImmediate: Boolean = false
        var fileTitle: String? = null
        var timeToInstall: Time? = null
        // A cleared bit marks a property with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName does not consume a name it fails to match, so the name must be
                    // skipped before its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    webUrl = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so the object keeps null rather
                    // than the property's default.
                    mask0 = mask0 and (1 shl 0).inv()
                }
                // Required property with no mask bit: an explicit null throws here, while an
                // absent key throws missingProperty after the loop.
                1 -> downloadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "downloadUrl", "dl_url", reader)
                2 -> packageName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "packageName", "package_name", reader)
                3 -> {
                    openImmediate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "openImmediate", "open_immediate", reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    fileTitle = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    timeToInstall = nullableTimeAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
            }
        }
        reader.endObject()
        // All properties with default values were present
        if (mask0 == -58) {
            // -58 is -1 with bits 0, 3, 4 and 5 cleared (-1 - 1 - 8 - 16 - 32), meaning url,
            // open_immediate, notif_title and time_to_install all appeared.
            return DownloadAndWebViewAction(
                webUrl = webUrl,
                downloadUrl = downloadUrl ?: throw Util.missingProperty("downloadUrl", "dl_url",
                    reader),
                packageName = packageName ?: throw Util.missingProperty("packageName",
                    "package_name", reader),
                openImmediate = openImmediate,
                fileTitle = fileTitle,
                timeToInstall = timeToInstall
            )
        }
        // Missing properties fall back to their defaults through the synthetic constructor
        val localConstructor: Constructor<DownloadAndWebViewAction> = this.constructorRef
            ?: DownloadAndWebViewAction::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, Time::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Example: JSON lacking only "url" ends with mask -57, so bit 0 is still set and the
        // constructor substitutes webUrl's default. The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            webUrl,
            downloadUrl ?: throw Util.missingProperty("downloadUrl", "dl_url", reader),
            packageName ?: throw Util.missingProperty("packageName", "package_name", reader),
            openImmediate,
            fileTitle,
            timeToInstall,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: DownloadAndWebViewAction?) {
        if (value_ == null) {
            // Null objects are rejected; callers needing null output must wrap this adapter with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six keys are written on every call, including null ones; whether null values
        // actually appear depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value_.webUrl)
        writer.name("dl_url")
        stringAdapter.toJson(writer, value_.downloadUrl)
        writer.name("package_name")
        stringAdapter.toJson(writer, value_.packageName)
        writer.name("open_immediate")
        booleanAdapter.toJson(writer, value_.openImmediate)
        writer.name("notif_title")
        nullableStringAdapter.toJson(writer, value_.fileTitle)
        writer.name("time_to_install")
        nullableTimeAdapter.toJson(writer, value_.timeToInstall)
        writer.endObject()
    }
}
