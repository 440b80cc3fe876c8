/*
 * Converts InAppMessageContent to and from a JSON object with Moshi, using one adapter per
 * property type taken from the Moshi instance when this adapter is built. Reading collects values
 * by JSON name and records in a bitmask which constructor properties appeared. It then builds the
 * object either through the primary constructor or through a defaults constructor found by
 * reflection. Last, it assigns displayLocation and pageHeight, which are not constructor
 * arguments. Writing emits every property under the same names that reading accepts.
 */
package ir.dorravo.notification.inapp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InAppMessageContentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppMessageContent>() {

    @Volatile
    private var constructorRef: Constructor<InAppMessageContent>? = null

    /**
     * The order here fixes the indices that selectName returns, so adding or moving a name means
     * renumbering the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "url",
            "styles",
            "display_duration",
            "should_vertical_drag_dismiss",
            "displayLocation",
            "pageHeight"
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    private val nullableInAppMessageStyleAdapter: JsonAdapter<InAppMessageStyle?> =
        moshi.adapter(InAppMessageStyle::class.java, emptySet(), "style")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "displayDuration")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "dragToDismissEnabled")

    private val positionAdapter: JsonAdapter<InAppAlignment> =
        moshi.adapter(InAppAlignment::class.java, emptySet(), "displayLocation")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "pageHeight")

    override fun fromJson(reader: JsonReader): InAppMessageContent {
        var url: String? = null
        var style: InAppMessageStyle? = null
        var displayDuration: Long? = null
        // This false is only a placeholder: if should_vertical_drag_dismiss is absent, bit 3 stays
        // set and the defaults constructor uses the declared default instead.
        var dragToDismissEnabled = false
        // For the two properties set after construction, null means the key was absent.
        var displayLocation: InAppAlignment? = null
        var pageHeight: Int? = null
        // Each cleared bit marks a constructor property read from JSON; the rest take constructor defaults.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    url = nullableStringAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    style = nullableInAppMessageStyleAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                2 -> {
                    displayDuration = nullableLongAdapter.fromJson(reader)
                    mask = mask and 4.inv()
                }
                3 -> {
                    // The non-nullable adapter plus ?: throw turns a JSON null into a
                    // JsonDataException naming both the property and the JSON key, instead of
                    // storing false.
                    dragToDismissEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "dragToDismissEnabled", "should_vertical_drag_dismiss", reader)
                    mask = mask and 8.inv()
                }
                // These two branches clear no mask bit because the properties are not constructor
                // parameters.
                4 -> displayLocation = positionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "displayLocation", "displayLocation", reader)
                5 -> pageHeight = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "pageHeight", "pageHeight", reader)
                -1 -> {
                    // selectName gives -1 for any unlisted name; the name and its whole value,
                    // nested objects included, are skipped so the loop can go on.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val content: InAppMessageContent
        // -16 is -1 with bits 0 to 3 cleared, meaning all four constructor properties were
        // present, so no reflection is needed. For example, with only url and styles present the
        // mask is -1 & ~1 & ~2 = -4, which takes the reflective path.
        if (mask == -16) {
            content = InAppMessageContent(
                url = url,
                style = style,
                displayDuration = displayDuration,
                dragToDismissEnabled = dragToDismissEnabled
            )
        } else {
            // The parameter list matches the Kotlin defaults constructor: the four properties,
            // then the Int mask, then the marker. Set mask bits tell it which arguments to replace
            // with defaults, and null fills the marker slot.
            val localConstructor = this.constructorRef
                ?: InAppMessageContent::class.java.getDeclaredConstructor(
                    String::class.java,
                    InAppMessageStyle::class.java,
                    Long::class.javaObjectType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { this.constructorRef = it }
            content = localConstructor.newInstance(url, style, displayDuration, dragToDismissEnabled, mask, null)
        }
        // When a key was missing, the value already held by the constructed object is kept.
        return content.apply {
            this.displayLocation = displayLocation ?: this.displayLocation
            this.pageHeight = pageHeight ?: this.pageHeight
        }
    }

    override fun toJson(writer: JsonWriter, value: InAppMessageContent?) {
        // Null values are rejected here, so callers that need nullable values must wrap this
        // adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("url")
        nullableStringAdapter.toJson(writer, value.url)
        writer.name("styles")
        nullableInAppMessageStyleAdapter.toJson(writer, value.style)
        writer.name("display_duration")
        nullableLongAdapter.toJson(writer, value.displayDuration)
        writer.name("should_vertical_drag_dismiss")
        booleanAdapter.toJson(writer, value.dragToDismissEnabled)
        writer.name("displayLocation")
        positionAdapter.toJson(writer, value.displayLocation)
        writer.name("pageHeight")
        intAdapter.toJson(writer, value.pageHeight)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InAppMessageContent)"
}
