/*
 * Reads and writes InAppMessageStyle as a JSON object with two optional boolean keys, using one
 * nullable Boolean adapter for both. fromJson records which keys appeared in a bitmask. Only when
 * both appeared does it call the constructor directly; otherwise it calls the defaults constructor
 * through reflection, so missing properties take their declared defaults.
 */
package ir.dorravo.notification.inapp

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InAppMessageStyleJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppMessageStyle>() {

    @Volatile
    private var constructorRef: Constructor<InAppMessageStyle>? = null

    /**
     * Indices 0 and 1 returned by selectName match the when branches in fromJson.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "remove_height_margin",
            "remove_width_margin")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "removeHeightMargin")

    override fun fromJson(reader: JsonReader): InAppMessageStyle {
        var removeHeightMargin: Boolean? = null
        var removeWidthMargin: Boolean? = null
        // Each cleared bit marks a property read from JSON; the rest take constructor defaults.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null still clears the bit, so null is passed on and does
                    // not get replaced by the default.
                    removeHeightMargin = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }
                1 -> {
                    removeWidthMargin = nullableBooleanAdapter.fromJson(reader)
                    mask = mask and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -4 is -1 with bits 0 and 1 cleared. If only remove_width_margin is present, the mask is
        // -1 & ~2 = -3, and the reflective path defaults removeHeightMargin.
        if (mask == -4) {
            return InAppMessageStyle(
                removeHeightMargin = removeHeightMargin,
                removeWidthMargin = removeWidthMargin)
        }
        // The constructor is looked up once and cached. Its trailing Int and marker parameters
        // belong to the defaults constructor, and null is passed as the marker.
        val localConstructor = this.constructorRef
            ?: InAppMessageStyle::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                Boolean::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        return localConstructor.newInstance(removeHeightMargin, removeWidthMargin, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: InAppMessageStyle?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("remove_height_margin")
        nullableBooleanAdapter.toJson(writer, value.removeHeightMargin)
        writer.name("remove_width_margin")
        nullableBooleanAdapter.toJson(writer, value.removeWidthMargin)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InAppMessageStyle)"
}
