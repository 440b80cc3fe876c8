/*
 * Defines the in-app message model and a hand-written Moshi adapter for it. The @Json names serve
 * the generated adapter, while Adapter reads a different, flatter shape: "id", "url", "alignment",
 * and "redisplayStats" holding string values. It writes back only the id, campaignId, url and
 * display stats. Equality and hashing depend only on messageId. I/O failures during parsing are
 * wrapped in InAppMessageParseException.
 */
package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.inapp.DisplayStats
import ir.dorravo.notification.inapp.InAppAlignment
import ir.dorravo.notification.inapp.InAppMessageContent
import ir.dorravo.utils.common.Millis
import ir.dorravo.utils.common.Time
import java.io.IOException

@JsonClass(generateAdapter = true)
data class InAppMessage(
        @Json(name = "track_id")
        val messageId: String,

        @Json(name = "campaignId")
        val campaignId: String,

        @Json(name = "content")
        val content: InAppMessageContent,

        @Json(name = "delay_until")
        val delayUntil: String? = null,

        @Json(name = "delay")
        @Millis
        val delay: Time? = null,

        @Json(name = "tag")
        val tag: String? = null,

        @Json(name = "preview")
        val isPreview: Boolean = false,

        @Json(name = "allow_multi_publish")
        val allowDuplicates: Boolean = false,

        @Json(name = "redisplay_stats")
        var redisplayStats: DisplayStats = DisplayStats(),

        @Json(name = "is_trigger_changed")
        var isTriggerChanged: Boolean = false,
        @Json(name = "is_displayed_in_session")
        var isDisplayedInSession: Boolean = false,

        @Json(name = "is_finished")
        val isFinished: Boolean = false,

        @Transient val triggers: ArrayList<ArrayList<Any?>>? = null
) {
    /**
     * Two messages with the same id are equal even if their content differs, so sets and map keys
     * keep one message per id.
     */
    override fun equals(other: Any?): Boolean = if (other is InAppMessage) messageId == other.messageId else false

    override fun hashCode() = messageId.hashCode()

    class Adapter(moshi: Moshi) : JsonAdapter<InAppMessage>() {
        // nonNull means that writing a null string through this adapter throws.
        val stringAdapter: JsonAdapter<String?> = moshi.adapter<String>(String::class.java).nonNull()

        override fun fromJson(reader: JsonReader): InAppMessage? {

            try {
                // readJsonValue turns the whole value into Maps, Lists, Strings, Booleans and
                // Doubles, which is why the numeric fields below are cast through Double.
                val map = reader.readJsonValue() ?: emptyMap<String, Any>()

                if (map is Map<*, *>) {

                    val messageId = map["id"] as String
                    val campaignId = map["campaignId"] as String

                    // A duration of 3000.0 becomes 3000L. A missing should_vertical_drag_dismiss
                    // defaults to false.
                    val content = InAppMessageContent(
                            url = map["url"] as String,
                            duration = (map["duration"] as Double?)?.toLong(),
                            shouldVerticalDragDismiss = map["should_vertical_drag_dismiss"] as Boolean? ?: false
                    )
                    (map["alignment"] as String?)?.let { content.alignment = parseAlignment(it) }

                    return InAppMessage(
                            messageId = messageId,
                            campaignId = campaignId,
                            content = content
                    ).also {
                        // Stats start from a fresh DisplayStats, so absent stats leave the
                        // defaults in place.
                        it.redisplayStats = DisplayStats()
                        val displayStatsMap = map["redisplayStats"]
                        // For example, {"limit":"3","delay":"60000"} gives displayLimit 3 and
                        // displayDelay 60000L.
                        if (displayStatsMap is Map<*, *>) {
                            // Stats travel as strings, with "limit" holding displayLimit,
                            // matching what toJson writes.
                            it.redisplayStats.displayLimit = (displayStatsMap["limit"] as String).toInt()
                            it.redisplayStats.displayDelay = (displayStatsMap["delay"] as String).toLong()
                        }
                    }
                } else {
                    // A top-level value that is not an object is logged and yields null rather
                    // than an exception.
                    Mlog.error("InApp", "Invalid message type received in inAppMessage, is not Map", "Message Data Class" to map.javaClass.simpleName)
                    return null
                }
            } catch (e: IOException) {
                // Only I/O errors are wrapped; cast and number-format errors pass through
                // unchanged.
                throw InAppMessageParseException(e)
            }
        }

        // Fields other than id, campaignId, url and stats are not written, so fromJson on this
        // output restores them to their defaults.
        override fun toJson(writer: JsonWriter, value: InAppMessage?) {
            writer.beginObject()
            writer.name("id")
            stringAdapter.toJson(writer, value?.messageId)
            writer.name("campaignId")
            stringAdapter.toJson(writer, value?.campaignId)
            writer.name("url")
            stringAdapter.toJson(writer, value?.content?.url)

            value?.let {
                it.redisplayStats?.let { displayStats ->
                    writer.name("redisplayStats")
                    writer.beginObject()
                    writer.name("limit")
                    // Numbers are written as strings so that fromJson's String casts accept them.
                    stringAdapter.toJson(writer, displayStats.displayLimit.toString())
                    writer.name("delay")
                    stringAdapter.toJson(writer, displayStats.displayDelay.toString())
                    writer.endObject()
                }
            }
            writer.endObject()
        }

        companion object {
            /**
             * Maps the payload's alignment names onto InAppAlignment. Any other value, including a
             * lowercase name, throws.
             */
            fun parseAlignment(value: String): InAppAlignment {
                return when (value) {
                    "TOP" -> InAppAlignment.TOP_BANNER
                    "BOTTOM" -> InAppAlignment.BOTTOM_BANNER
                    "CENTER" -> InAppAlignment.CENTER_MODAL
                    "FULL_SCREEN" -> InAppAlignment.FULL_SCREEN
                    else -> throw RuntimeException("wrong alignment value")
                }
            }
        }
    }

    class InAppMessageParseException(throwable: IOException) : Exception("Error parsing inAppMessage", throwable)
}
