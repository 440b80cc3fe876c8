package ir.dorravo.notification.actions

import android.content.Intent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import io.reactivex.Completable
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.messages.downstream.NotificationButton
import ir.dorravo.notification.messages.downstream.NotificationMessage
import ir.dorravo.notification.messages.downstream.NotificationMessageJsonAdapter
import ir.dorravo.notification.ui.PopupDialogActivity

/**
 *
 * This action is for showing a dialog to the user using [PopupDialogActivity]
 *
 * @property [title] Title of the message dialog
 * @property [content] Content of the message dialog
 * @property [iconUrl] Icon of the message dialog
 * @property [buttons] The buttons that appear in the dialog
 * @property [inputs] The inputs of the dialog
 *
 */
@JsonClass(generateAdapter = true)
internal class DialogAction(

    @Json(name = "title")
    val title: String?,

    @Json(name = "content")
    val content: String?,

    @Json(name = "icon")
    val iconUrl: String? = null,

    @Json(name = "buttons")
    val buttons: List<NotificationButton> = emptyList(),

    @Json(name = "inputs")
    val inputs: List<String> = emptyList()
) : NotificationAction {

    override fun execute(actionContext: ActionContext): Completable {
        return super.execute(actionContext)
    }

    override fun perform(actionContext: ActionContext) {
        Mlog.info("Notification", "Notification Action", "Executing Dialog Action")
        val intent = Intent(actionContext.context, PopupDialogActivity::class.java).apply {
            // NEW_TASK is required when the context is not an Activity, since starting an activity
            // from such a context needs it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the
            // recents screen once it is left.
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            action = "ir.dorravo.OPEN_DIALOG"
        }

        val moshi = actionContext.moshi
        val actionAdapter: JsonAdapter<DialogAction> = moshi.adapter(DialogAction::class.java)
        val notificationAdapter: JsonAdapter<NotificationMessage> =
            NotificationMessageJsonAdapter(moshi.moshi)
        // The action and the message travel as JSON strings in extras, so the receiving side must
        // parse them with matching adapters.
        intent.putExtra("data_action", actionAdapter.toJson(this))
        // "data_notification" is only added when the context carries a message.
        actionContext.message?.let {
            intent.putExtra("data_notification", notificationAdapter.toJson(it))
        }
        actionContext.context.startActivity(intent)
    }
}
