package ir.dorravo.notification.messages.downstream

import com.squareup.moshi.JsonClass
import ir.dorravo.notification.actions.AppAction
import ir.dorravo.notification.actions.NotificationAction

/**
 * A push notification. One with [updateToAppVersion] is kept and shown again on app start until
 * the installed version passes it; a [delayed] one is kept and shown shortly after the next app
 * start.
 */
@JsonClass(generateAdapter = true)
class NotificationMessage internal constructor(
    val messageId: String,
    val title: String? = null,
    val content: String? = null,
    val updateToAppVersion: Long? = null,
    internal val primaryAction: NotificationAction? = null,
    internal val buttons: List<NotificationButton> = emptyList(),
    val delayed: Boolean = false
)

@JsonClass(generateAdapter = true)
class NotificationButton internal constructor(
    val id: String?,
    internal val action: NotificationAction = AppAction(),
    val content: String?,
    val icon: String?,
    val order: Int = 0
)
