/*
 * Reads and writes TrackInApp as a JSON object with eight keys. fromJson fills local variables in
 * one pass and skips unknown keys. It then builds the object with action, campaignId and data as
 * constructor arguments and sets event, id, signature, time and type on the result afterwards. The
 * constructor it uses depends on whether "data" appeared; the mask-taking one is found by
 * reflection once and cached. toJson writes every key in a fixed order.
 */
package ir.dorravo.notification.messaging

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import ir.dorravo.utils.common.Time
import java.lang.reflect.Constructor

class TrackInAppJsonAdapter(moshi: Moshi) : JsonAdapter<TrackInApp>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("action", "campaignId", "data", "event", "id", "signature", "time", "type")
    /**
     * Shared by all five non-null string keys: action, campaignId, event, id and type.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            emptySet(),
            "data"
        )
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "signature")
    private val timeAdapter: JsonAdapter<Time> =
        moshi.adapter(Time::class.java, emptySet(), "time")

    /**
     * Filled by the first parse that lacks "data" and reused by every later one.
     */
    @Volatile
    private var constructorRef: Constructor<TrackInApp>? = null

    override fun fromJson(reader: JsonReader): TrackInApp? {
        // Only bit 2, which stands for the third constructor parameter data, is ever cleared here;
        // the other bits stay set.
        var mask0: Int = -1
        var action: String? = null
        var campaignId: String? = null
        var data: Map<String, String>? = null
        var event: String? = null
        var id: String? = null
        var signature: String? = null
        // Tells an absent "signature" apart from an explicit null, since both leave signature
        // null.
        var signatureSet: Boolean = false
        var time: Time? = null
        var type: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // The first argument of unexpectedNull and missingProperty is the property
                    // name, so errors for the "action" key report name and errors for "campaignId"
                    // report messageId.
                    action =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "action", reader)
                }
                1 -> {
                    campaignId =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageId", "campaignId", reader)
                }
                2 -> {
                    // A nullable adapter reads data, so an explicit null still counts as present
                    // and clears bit 2.
                    data = nullableMapOfStringStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                3 -> {
                    event =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("event", "event", reader)
                }
                4 -> {
                    id =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                5 -> {
                    signature = nullableStringAdapter.fromJson(reader)
                    signatureSet = true
                }
                6 -> {
                    time =
                        timeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time", reader)
                }
                7 -> {
                    type =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFFB is -5, every bit but bit 2, so this branch runs only when "data" was in the
        // object, even as null. For {"action":"a","campaignId":"c"}, mask0 stays -1 and the
        // reflective branch lets the constructor supply data's default.
        if (mask0 == 0xFFFFFFFB.toInt()) {
            // A missing action or campaignId is caught only here, after the whole object has been
            // read, and throws a JsonDataException.
            return TrackInApp(action ?: throw Util.missingProperty("name", "action", reader),
                              campaignId ?: throw Util.missingProperty("messageId", "campaignId", reader),
                              data).apply {
                // These keys reject an explicit null, so a null local means the key was absent and
                // the value the constructor set is kept.
                this.event = event ?: this.event
                this.id = id ?: this.id
                if (signatureSet) {
                    this.signature = signature
                }
                this.time = time ?: this.time
                this.type = type ?: this.type
            }
        } else {
            var localConstructor: Constructor<TrackInApp>? = constructorRef
            if (localConstructor == null) {
                localConstructor = TrackInApp::class.java.getDeclaredConstructor(String::class.java,
                                                                                 String::class.java,
                                                                                 Map::class.java,
                                                                                 Int::class.javaPrimitiveType,
                                                                                 Util.DEFAULT_CONSTRUCTOR_MARKER)
                constructorRef = localConstructor
            }

            // mask0 goes in as the bitmask and null fills the DEFAULT_CONSTRUCTOR_MARKER
            // parameter; action and campaignId are checked for presence before the call.
            return localConstructor!!.newInstance(action ?: throw Util.missingProperty("name", "action", reader),
                                                campaignId
                                                    ?: throw Util.missingProperty("messageId", "campaignId", reader),
                                                data,
                                                mask0,
                                                null).apply {
                this.event = event ?: this.event
                this.id = id ?: this.id
                if (signatureSet) {
                    this.signature = signature
                }
                this.time = time ?: this.time
                this.type = type ?: this.type
            }
        }
    }

    override fun toJson(writer: JsonWriter, value_: TrackInApp?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("action")
        stringAdapter.toJson(writer, value_.action)
        writer.name("campaignId")
        stringAdapter.toJson(writer, value_.campaignId)
        writer.name("data")
        nullableMapOfStringStringAdapter.toJson(writer, value_.data)
        writer.name("event")
        stringAdapter.toJson(writer, value_.event)
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("signature")
        // data and signature may be null here, so they go through the nullable adapters, while the
        // other values use non-null adapters.
        nullableStringAdapter.toJson(writer, value_.signature)
        writer.name("time")
        timeAdapter.toJson(writer, value_.time)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TrackInApp)"
}
