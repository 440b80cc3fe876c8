/*
 * Converts InAppMessage objects to and from JSON objects, mapping each property to a wire key such
 * as track_id or allow_multi_publish. Child adapters for strings, content, qualified Time,
 * booleans and redisplay stats are fetched from the Moshi instance once, at construction, and
 * reused on every call. fromJson collects values into locals and a bit mask, then builds the
 * object. It uses a direct constructor call when every defaulted key was read, and otherwise a
 * cached reflective constructor that applies Kotlin defaults. toJson writes the same twelve keys
 * in a fixed order.
 */
package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import ir.dorravo.notification.inapp.InAppMessageContent
import ir.dorravo.notification.inapp.InAppMessageRedisplayStats
import ir.dorravo.utils.common.Time
import java.lang.reflect.Constructor
import java.util.ArrayList

class InAppMessageJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InAppMessage>() {
    /**
     * Key order fixes the index selectName returns, and fromJson's when branches rely on those
     * indices, so inserting or reordering a key here must be mirrored there; index 0 is track_id
     * and 11 is is_finished.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "track_id",
            "campaignId",
            "content",
            "delay_until",
            "delay",
            "tag",
            "preview",
            "allow_multi_publish",
            "redisplay_stats",
            "is_trigger_changed",
            "is_displayed_in_session",
            "is_finished",
        )

    /**
     * Non-null String adapter serving both track_id and campaignId; the "messageId" label only
     * appears in its error messages.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "messageId",
        )

    private val inAppMessageContentAdapter: JsonAdapter<InAppMessageContent> =
        moshi.adapter(
            InAppMessageContent::class.java,
            emptySet(),
            "content",
        )

    /**
     * Accepts JSON null, so delay_until and tag may carry an explicit null without error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "delayUntil",
        )

    /**
     * Requested with the TimeAtMillis qualifier, so Moshi must have an adapter registered for Time
     * with that annotation or this lookup fails when the adapter is built.
     */
    private val nullableTimeAtMillisAdapter: JsonAdapter<Time?> =
        moshi.adapter<Time?>(
            Time::class.java,
            setOf(TimeAtMillis()),
            "delay",
        )

    /**
     * One Boolean adapter reused for the five flag keys; a JSON null for any of them is rejected
     * in fromJson.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(
            Boolean::class.java,
            emptySet(),
            "isPreview",
        )

    private val inAppMessageRedisplayStatsAdapter: JsonAdapter<InAppMessageRedisplayStats> =
        moshi.adapter(
            InAppMessageRedisplayStats::class.java,
            emptySet(),
            "redisplayStats",
        )

    /**
     * Lazily resolved constructor that accepts a defaults mask; volatile so one thread's lookup is
     * visible to others, and a race only repeats the reflection.
     */
    @Volatile
    private var constructorRef: Constructor<InAppMessage>? = null

    override fun fromJson(reader: JsonReader): InAppMessage {
        // Bits of properties with defaults are cleared once they are read
        var mask: Int = -1
        // These false values are placeholders: if a key never appears, its mask bit stays set and
        // the defaults-aware constructor substitutes the declared default instead.
        var isPreview: Boolean = false
        var allowDuplicates: Boolean = false
        var isTriggerChanged: Boolean = false
        var isDisplayedInSession: Boolean = false
        var isFinished: Boolean = false
        var redisplayStats: InAppMessageRedisplayStats? = null
        // The first three have no mask bits, and their absence is caught after the loop by
        // missingProperty.
        var messageId: String? = null
        var campaignId: String? = null
        var content: InAppMessageContent? = null
        var delayUntil: String? = null
        var delay: Time? = null
        var tag: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is simply read again, and the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys: the name and its whole value, nested objects included, are
                    // consumed so the reader stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit null for a required key throws at once through unexpectedNull,
                    // naming both the property and the JSON key.
                    messageId =
                        stringAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "messageId",
                            "track_id",
                            reader,
                        )
                }

                1 -> {
                    campaignId =
                        stringAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "campaignId",
                            "campaignId",
                            reader,
                        )
                }

                2 -> {
                    content =
                        inAppMessageContentAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "content",
                            "content",
                            reader,
                        )
                }

                3 -> {
                    // Null is a valid value, yet the bit is still cleared, so an explicit null
                    // overrides the default instead of falling back to it.
                    delayUntil = nullableStringAdapter.fromJson(reader)
                    // -9 clears bit 3 (value 8), the delayUntil slot; each later branch clears the
                    // next bit, up to -2049 for bit 11.
                    mask = mask and -9
                }

                4 -> {
                    delay = nullableTimeAtMillisAdapter.fromJson(reader)
                    mask = mask and -17
                }

                5 -> {
                    tag = nullableStringAdapter.fromJson(reader)
                    mask = mask and -33
                }

                6 -> {
                    isPreview =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "isPreview",
                            "preview",
                            reader,
                        )
                    mask = mask and -65
                }

                7 -> {
                    allowDuplicates =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "allowDuplicates",
                            "allow_multi_publish",
                            reader,
                        )
                    mask = mask and -129
                }

                8 -> {
                    redisplayStats =
                        inAppMessageRedisplayStatsAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "redisplayStats",
                            "redisplay_stats",
                            reader,
                        )
                    // The bit is cleared only after a non-null read, which is what lets the direct
                    // call below cast redisplayStats without a null check.
                    mask = mask and -257
                }

                9 -> {
                    isTriggerChanged =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "isTriggerChanged",
                            "is_trigger_changed",
                            reader,
                        )
                    mask = mask and -513
                }

                10 -> {
                    isDisplayedInSession =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "isDisplayedInSession",
                            "is_displayed_in_session",
                            reader,
                        )
                    mask = mask and -1025
                }

                11 -> {
                    isFinished =
                        booleanAdapter.fromJson(
                            reader,
                        ) ?: throw Util.unexpectedNull(
                            "isFinished",
                            "is_finished",
                            reader,
                        )
                    mask = mask and -2049
                }
            }
        }
        reader.endObject()
        // Bits 3 to 11 sum to 8+16+32+64+128+256+512+1024+2048 = 4088, and -1 - 4088 = -4089, so
        // this branch runs only when all nine defaulted keys were read; bits 0 to 2 are never
        // cleared.
        if (mask == -4089) {
            // Every property with a default was present
            return InAppMessage(
                messageId ?: throw Util.missingProperty("messageId", "track_id", reader),
                campaignId ?: throw Util.missingProperty("campaignId", "campaignId", reader),
                content ?: throw Util.missingProperty(
                    "content",
                    "content",
                    reader,
                ),
                delayUntil,
                delay,
                tag,
                isPreview,
                allowDuplicates,
                redisplayStats as InAppMessageRedisplayStats,
                isTriggerChanged,
                isDisplayedInSession,
                isFinished,
            )
        }
        // This path needs the constructor that takes a trailing int mask and marker; the parameter
        // list must match InAppMessage's constructor types and order exactly, or
        // getDeclaredConstructor throws.
        var localConstructor: Constructor<InAppMessage>? = this.constructorRef
        if (localConstructor == null) {
            // The ArrayList parameter has no key in options, so it is always passed null with bit
            // 12 still set, letting its default apply.
            localConstructor = InAppMessage::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                InAppMessageContent::class.java,
                String::class.java,
                Time::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                InAppMessageRedisplayStats::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                ArrayList::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            )
            this.constructorRef = localConstructor
        }
        // The argument order mirrors the parameter list above. For example, a payload lacking only
        // preview leaves bit 6 set, so isPreview gets its declared default rather than the
        // placeholder false.
        return localConstructor!!.newInstance(
            messageId ?: throw Util.missingProperty(
                "messageId",
                "track_id",
                reader,
            ),
            campaignId
                ?: throw Util.missingProperty(
                    "campaignId",
                    "campaignId",
                    reader,
                ),
            content
                ?: throw Util.missingProperty(
                    "content",
                    "content",
                    reader,
                ),
            delayUntil,
            delay,
            tag,
            isPreview,
            allowDuplicates,
            redisplayStats,
            isTriggerChanged,
            isDisplayedInSession,
            isFinished,
            null,
            mask,
            null,
        )
    }

    /**
     * Writes all twelve keys on each call, passing nulls to the nullable adapters; the
     * ArrayList-typed constructor parameter is not written, so reading the output back gives it
     * its default again.
     */
    override fun toJson(writer: JsonWriter, value_: InAppMessage?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("track_id")
        stringAdapter.toJson(
            writer,
            value_.messageId,
        )
        writer.name("campaignId")
        stringAdapter.toJson(
            writer,
            value_.campaignId,
        )
        writer.name("content")
        inAppMessageContentAdapter.toJson(
            writer,
            value_.content,
        )
        writer.name("delay_until")
        nullableStringAdapter.toJson(
            writer,
            value_.delayUntil,
        )
        writer.name("delay")
        nullableTimeAtMillisAdapter.toJson(
            writer,
            value_.delay,
        )
        writer.name("tag")
        nullableStringAdapter.toJson(
            writer,
            value_.tag,
        )
        writer.name("preview")
        booleanAdapter.toJson(
            writer,
            value_.isPreview,
        )
        writer.name("allow_multi_publish")
        booleanAdapter.toJson(
            writer,
            value_.allowDuplicates,
        )
        writer.name("redisplay_stats")
        inAppMessageRedisplayStatsAdapter.toJson(
            writer,
            value_.redisplayStats,
        )
        writer.name("is_trigger_changed")
        booleanAdapter.toJson(
            writer,
            value_.isTriggerChanged,
        )
        writer.name("is_displayed_in_session")
        booleanAdapter.toJson(
            writer,
            value_.isDisplayedInSession,
        )
        writer.name("is_finished")
        booleanAdapter.toJson(
            writer,
            value_.isFinished,
        )
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(InAppMessage)"
    }
}
