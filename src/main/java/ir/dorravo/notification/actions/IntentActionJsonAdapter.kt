/*
 * Converts between JSON objects and IntentAction with Moshi, mapping uri, action, category,
 * market_package_name and resolvers onto properties that are all nullable and defaulted. fromJson
 * reads keys in any order, skips unknown ones and tracks which were present in a bit mask. It then
 * builds the object through the primary constructor or the cached default-argument constructor.
 * toJson writes the five keys in fixed order. No key is required, so an empty object {} is valid
 * input.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class IntentActionJsonAdapter(moshi: Moshi) : JsonAdapter<IntentAction>() {
    /**
     * Note that the JSON keys uri and category map to the properties data and categories. Key
     * order equals constructor parameter order, which ties each key to mask bits 0 to 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "uri",
        "action",
        "category",
        "market_package_name",
        "resolvers"
    )
    /**
     * One adapter handles uri, action and market_package_name.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(), "data"
    )
    /**
     * Reads and writes both category and resolvers as JSON arrays of strings, with JSON null
     * allowed.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(
        List::class.java, String::class.java), emptySet(), "categories")

    @Volatile
    private var constructorRef: Constructor<IntentAction>? = null

    override fun toString(): String = "GeneratedJsonAdapter(IntentAction)"

    /**
     * Every property is optional, so nothing here throws for a missing key; errors can come only
     * from the reader or the element adapters.
     */
    override fun fromJson(reader: JsonReader): IntentAction {
        var data: String? = null
        var action: String? = null
        var categories: List<String>? = null
        var marketPackageName: String? = null
        var resolvers: List<String>? = null
        // A cleared bit marks a property with a default value that was present in the JSON
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // An unmatched name is not consumed by selectName, so it is skipped explicitly
                    // along with its value.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A present null clears the bit too, so an explicit null replaces the
                    // property's default.
                    data = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 0).inv()
                }
                1 -> {
                    action = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    categories = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    marketPackageName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    resolvers = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
            }
        }
        reader.endObject()
        // All properties with default values were present
        if (mask0 == -32) {
            // -32 is -1 with bits 0 through 4 all cleared, meaning every key appeared.
            return IntentAction(
                data = data,
                action = action,
                categories = categories,
                marketPackageName = marketPackageName,
                resolvers = resolvers
            )
        }
        // Missing properties fall back to their defaults through the synthetic constructor
        val localConstructor: Constructor<IntentAction> = this.constructorRef
            ?: IntentAction::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, List::class.java, String::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // Example: for {} the mask stays -1, so every bit is set and all five defaults apply. With
        // only "action" present, the mask is -3. The trailing null is the marker argument.
        return localConstructor.newInstance(
            data,
            action,
            categories,
            marketPackageName,
            resolvers,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: IntentAction?) {
        // Null objects are rejected; use nullSafe() to allow null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null properties are written by name, but their values are emitted only when the writer
        // serializes nulls.
        writer.beginObject()
        writer.name("uri")
        nullableStringAdapter.toJson(writer, value_.data)
        writer.name("action")
        nullableStringAdapter.toJson(writer, value_.action)
        writer.name("category")
        nullableListOfStringAdapter.toJson(writer, value_.categories)
        writer.name("market_package_name")
        nullableStringAdapter.toJson(writer, value_.marketPackageName)
        writer.name("resolvers")
        nullableListOfStringAdapter.toJson(writer, value_.resolvers)
        writer.endObject()
    }
}
