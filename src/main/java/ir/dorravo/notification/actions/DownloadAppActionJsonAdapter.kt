/*
 * Converts between JSON objects and DownloadAppAction with Moshi, covering the dl_url,
 * package_name, open_immediate, notif_title and time_to_install keys. fromJson fills local
 * variables and clears a bit in a mask for each defaulted property it finds. It picks the primary
 * constructor when every defaulted key was present and the reflective default-argument constructor
 * otherwise. toJson emits the same five keys in a fixed order.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import ir.dorravo.utils.common.Time
import java.lang.reflect.Constructor

internal class DownloadAppActionJsonAdapter(moshi: Moshi) : JsonAdapter<DownloadAppAction>() {
    /**
     * Key positions drive the when branches in fromJson and match the constructor's parameter
     * order, which the mask bits 2 to 4 depend on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "dl_url",
        "package_name",
        "open_immediate",
        "notif_title",
        "time_to_install"
    )

    /**
     * Used for both required strings; a JSON null returns null and is converted to an
     * unexpectedNull error by the caller.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "downloadUrl"
    )
    /**
     * Uses the primitive boolean type; a JSON null is rejected in fromJson.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(), "openImmediate"
    )
    /**
     * Handles notif_title, passing JSON null through as Kotlin null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "fileTitle"
    )
    private val nullableTimeAdapter: JsonAdapter<Time?> = moshi.adapter(Time::class.java,
        emptySet(), "timeToInstall")

    @Volatile
    private var constructorRef: Constructor<DownloadAppAction>? = null

    override fun toString(): String = "GeneratedJsonAdapter(DownloadAppAction)"

    /**
     * Unknown keys are skipped. Duplicate keys overwrite the earlier value, because each branch
     * simply assigns.
     */
    override fun fromJson(reader: JsonReader): DownloadAppAction {
        var downloadUrl: String? = null
        var packageName: String? = null
        // Placeholder only; if open_immediate is absent, bit 2 remains set and the declared
        // default is used instead.
        var openImmediate: Boolean = false
        var fileTitle: String? = null
        var timeToInstall: Time? = null
        // A cleared bit marks a property with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName leaves an unmatched name unread, so skipName must run before
                    // skipValue.
                    reader.skipName()
                    reader.skipValue()
                }
                // dl_url has no mask bit because it has no default; null fails here, absence fails
                // after the loop.
                0 -> downloadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "downloadUrl", "dl_url", reader)
                1 -> packageName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "packageName", "package_name", reader)
                2 -> {
                    openImmediate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "openImmediate", "open_immediate", reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    fileTitle = nullableStringAdapter.fromJson(reader)
                    // Clearing the bit even for a JSON null keeps the explicit null instead of the
                    // default.
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    timeToInstall = nullableTimeAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
            }
        }
        reader.endObject()
        // All properties with default values were present
        if (mask0 == -29) {
            // -29 equals -1 minus 4, 8 and 16, meaning bits 2, 3 and 4 were all cleared because
            // every defaulted key was present.
            return DownloadAppAction(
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
        val localConstructor: Constructor<DownloadAppAction> = this.constructorRef
            ?: DownloadAppAction::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                String::class.java, Time::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Example: with time_to_install missing, mask ends as -13 (bit 4 set), so the constructor
        // uses the declared default for timeToInstall. The final null is the marker argument.
        return localConstructor.newInstance(
            downloadUrl ?: throw Util.missingProperty("downloadUrl", "dl_url", reader),
            packageName ?: throw Util.missingProperty("packageName", "package_name", reader),
            openImmediate,
            fileTitle,
            timeToInstall,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: DownloadAppAction?) {
        // Null objects are rejected; wrap with nullSafe() to write null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written each time; null values appear only if the writer is configured to
        // serialize nulls.
        writer.beginObject()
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
