package ir.dorravo.notification.inapp

import com.squareup.moshi.JsonClass
import ir.dorravo.notification.actions.NotificationAction

enum class InAppAlignment { TOP_BANNER, BOTTOM_BANNER, CENTER_MODAL, FULL_SCREEN }

/** The page an in-app message shows, and where and how tall it is shown. */
class InAppMessageContent(
    val url: String,
    val duration: Long? = null,
    val shouldVerticalDragDismiss: Boolean = false
) {
    var alignment: InAppAlignment = InAppAlignment.CENTER_MODAL

    /** The measured page height in pixels; -1 before it is measured. */
    var pageHeight: Int = -1

    /** Every alignment but full screen keeps a margin around the message. */
    fun hasMargin() = alignment != InAppAlignment.FULL_SCREEN
}

/** How often and how soon again a dismissed in-app message may be shown. */
class DisplayStats {
    /** When the message was last dismissed, in seconds; -1 when never. */
    var lastDisplayTime: Long = -1
    var displayQuantity: Int = 0
    var displayLimit: Int = 1

    /** Seconds to wait after a dismissal before the message may show again. */
    var displayDelay: Long = 0
}

/** An action the in-app message page reports; [closing] dismisses the message after it. */
@JsonClass(generateAdapter = true)
class InAppMessageAction internal constructor(
    val id: String? = null,
    val closing: Boolean = false,
    internal val action: NotificationAction? = null
)
