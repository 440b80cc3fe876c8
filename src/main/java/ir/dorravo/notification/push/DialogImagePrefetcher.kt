/*
 * Prefetches dialog action icons so they are cached before display: the message's primary action
 * and button actions are gathered, and icons with a valid web URL are downloaded.
 */
package ir.dorravo.notification.push

import ir.dorravo.notification.actions.DialogAction
import ir.dorravo.notification.utils.isValidWebUrl

internal class DialogImagePrefetcher(
    private val factory: PushNotificationBuilder
) : () -> Unit {
    override fun invoke() {
        val actions = factory.message.run {
            // Anything that is not a DialogAction, null included, is dropped by the filter below.
            listOf(primaryAction) + buttons.map { button -> button.action }
        }.filterIsInstance<DialogAction>()

        actions.forEach { action ->
            if (action.iconUrl != null && action.iconUrl.isValidWebUrl()) {
                factory.imageDownloader.downloadImageAndCache(action.iconUrl)
            }
        }
    }
}
