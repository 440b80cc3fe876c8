package ir.dorravo.notification.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.actions.ActionContext
import ir.dorravo.notification.actions.DialogAction
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messages.downstream.NotificationMessageJsonAdapter
import ir.dorravo.notification.messaging.TrackNotification
import ir.dorravo.notification.utils.dpToPx

/**
 * Shows a dialog action: its icon (when cached), title, content, a field per input and a button
 * per button. A button sends what was entered in the fields, runs its action and closes.
 */
internal class PopupDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw NotificationException("Component not found")
        val metrixMoshi = component.moshi()
        val dialog = intent.getStringExtra("data_action")?.let { metrixMoshi.adapter(DialogAction::class.java).fromJson(it) }
        if (dialog == null) {
            finish()
            return
        }
        val message = intent.getStringExtra("data_notification")?.let { NotificationMessageJsonAdapter(metrixMoshi.moshi).fromJson(it) }
        val messageId = message?.messageId

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = 16.dpToPx()
            setPadding(padding, padding, padding, padding)
        }
        dialog.iconUrl?.let { url ->
            try {
                layout.addView(ImageView(this).apply { setImageDrawable(component.fileDownloader().loadImageFromCache(url)) })
            } catch (e: Exception) {
                Mlog.warn("Notification", "Dialog icon is not cached", e)
            }
        }
        title = dialog.title
        layout.addView(TextView(this).apply { text = dialog.title })
        layout.addView(TextView(this).apply { text = dialog.content })
        val inputs = dialog.inputs.map { input -> EditText(this).apply { hint = input }.also { layout.addView(it) } }
        dialog.buttons.sortedBy { it.order }.forEach { button ->
            layout.addView(Button(this).apply {
                text = button.content
                setOnClickListener {
                    if (messageId != null && inputs.isNotEmpty()) {
                        val data = inputs.associate { it.hint.toString() to it.text.toString() }
                        component.messageSender().courier.newMessage(TrackNotification("UserInputData", messageId, data), SendPriority.WHENEVER)
                    }
                    button.action.execute(ActionContext(message, messageId.orEmpty(), this@PopupDialogActivity, metrixMoshi))
                    finish()
                }
            })
        }
        setContentView(layout)
    }
}
