/*
 * Opens the host app when this notification action runs; execute keeps the NotificationAction
 * default and perform does the launch.
 */
package ir.dorravo.notification.actions

import com.squareup.moshi.JsonClass
import io.reactivex.Completable
import ir.dorravo.internal.log.Mlog

/**
 *
 * This action is for opening the current app.
 *
 */
@JsonClass(generateAdapter = true)
internal class AppAction : NotificationAction {

    override fun execute(actionContext: ActionContext): Completable {
        return super.execute(actionContext)
    }

    override fun perform(actionContext: ActionContext) {
        Mlog.info("Notification", "Notification Action", "Executing App Action")
        with(actionContext) {
            // The intent is the package manager's launch intent for this app's own package name.
            context.startActivity(context.packageManager.getLaunchIntentForPackage(context.packageName))
        }
    }
}
