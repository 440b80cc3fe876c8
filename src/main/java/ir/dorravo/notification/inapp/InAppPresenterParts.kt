package ir.dorravo.notification.inapp

import android.app.Activity
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.notification.messages.downstream.InAppMessage

/** The monitor that guards a presenter's views. */
internal class InAppPresenterLock

interface DismissCallback {
    fun onComplete()
}

/** Shows a message once the message showing before it is dismissed. */
internal class PresenterTask(
    private val activity: Activity,
    private val message: InAppMessage,
    private val content: InAppMessageContent
) : DismissCallback {
    override fun onComplete() = InAppMessageShower.showOnActivity(activity, message, content)
}

/**
 * Finishes a presenter's dismissal: the presenter stops hearing activities and is no longer the
 * active one, the controller learns of the dismissal, and then the wrapped callback runs.
 */
internal class DismissCallbackWrapper(
    private val presenter: InAppMessagePresenter,
    private val callback: DismissCallback?
) : DismissCallback {
    override fun onComplete() {
        InAppMessageLifecycle.listeners.remove(InAppMessagePresenter.LOG_TAG + presenter.message.messageId)
        if (InAppMessagePresenter.activeInstance === presenter) InAppMessagePresenter.activeInstance = null
        val controller = InAppMessageControllerFactory_Provider.get().create()
        cpuExecutor { controller.messageDismissed(presenter.message) }
        callback?.onComplete()
    }
}

/** Sets up the presenter's web view on the main thread. */
internal class UiInitTask(
    private val presenter: InAppMessagePresenter,
    private val activity: Activity,
    private val content: InAppMessageContent
) : () -> Unit {
    override fun invoke() = presenter.setupWebView(activity, content.url, content.alignment == InAppAlignment.FULL_SCREEN)
}

/** Hears the message view's events for its presenter. */
internal class InAppLifecycleCallback(val presenter: InAppMessagePresenter) {
    /** The view went away without a dismiss call, as when it is swiped away. */
    fun messageViewDismissed() = DismissCallbackWrapper(presenter, null).onComplete()
}
