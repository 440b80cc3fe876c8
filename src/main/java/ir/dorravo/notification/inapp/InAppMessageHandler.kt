package ir.dorravo.notification.inapp

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import android.view.ViewTreeObserver
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.MetrixLifecycle
import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.init.ComponentNotAvailableException
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.actions.ActionContextFactory
import ir.dorravo.notification.actions.NotificationAction
import ir.dorravo.notification.di.ComponentHolder
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.utils.isKeyboardUp
import java.lang.ref.WeakReference

/** Hands arriving in-app messages to the controller, once the SDK has started. */
internal class InAppMessageHandler(
    val metrixLifecycle: MetrixLifecycle,
    private val controllerFactory: InAppMessageControllerFactory
) {
    /** Loads the stored messages, which may show one. */
    fun start() = controllerFactory.create().initWithCachedInAppMessages()

    fun onMessageReceived(message: InAppMessage) {
        metrixLifecycle.waitForPostInit { controllerFactory.create().addMessage(message) }
    }
}

internal class InAppMessageHandlerStarter(private val handler: InAppMessageHandler) : () -> Unit {
    override fun invoke() = handler.start()
}

/** Creates the one in-app message controller. */
internal class InAppMessageControllerFactory(
    private val lifecycle: InAppMessageLifecycle,
    private val actionContextFactory: ActionContextFactory,
    private val messageSender: MessageSender,
    private val storage: MetrixStorage
) {
    private val controller by lazy {
        InAppMessageController(TaskController(), lifecycle, actionContextFactory, messageSender, storage)
    }

    fun create(): InAppMessageController = controller
}

internal object InAppMessageControllerFactory_Provider {
    fun get() = ComponentHolder.notificationComponent.inAppMessageControllerFactory()
}

/** What the controller hears from the condition checker and the message handler. */
internal interface SystemConditionObserver {
    fun messageDismissed(message: InAppMessage)
    fun initWithCachedInAppMessages()
    fun addMessage(message: InAppMessage)
    fun handleAction(message: InAppMessage, action: NotificationAction)
}

internal class TaskController

internal class TriggerController(private val controller: InAppMessageController)

/** Stores the message again with its redisplay state. */
internal class RedisplayPersistTask(private val controller: InAppMessageController, private val message: InAppMessage) : () -> Unit {
    override fun invoke() {
        controller.storedInAppMessages.remove(message)
        controller.storedInAppMessages.add(message)
    }
}

internal object SystemConditionLog {
    const val logTag = "SystemConditionChecker"
}

/**
 * Waits for the layout to change while a message is held back; once the keyboard is down it
 * removes itself and lets the controller try again.
 */
internal class GlobalLayoutListener(
    private val lifecycle: InAppMessageLifecycle,
    private val controller: InAppMessageController,
    private val tag: String
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val activity = lifecycle.currentActivity ?: return
        if (isKeyboardUp(WeakReference(activity))) return
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        InAppMessageLifecycle.layoutListeners.remove(tag, this)
        InAppMessageLifecycle.observers.remove(tag, controller)
        Mlog.debug(tag, "Layout changed, evaluating in-app messages again")
        cpuExecutor { controller.setEnabled(true) }
    }
}

/** Lets the controller try again once a dialog fragment that held a message back goes away. */
internal class DialogDetectionCallbacks(
    private val fragmentManager: FragmentManager,
    private val checker: SystemConditionChecker
) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        if (f !is DialogFragment) return
        fragmentManager.unregisterFragmentLifecycleCallbacks(this)
        val controller = InAppMessageControllerFactory_Provider.get().create()
        cpuExecutor { controller.setEnabled(true) }
    }
}

internal object InAppComponent {
    const val NAME = "InApp"
}

internal object InAppInitializer {
    /** Fails when the notification module is not initialized. */
    fun ensureInitialized() {
        MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw ComponentNotAvailableException(InAppComponent.NAME)
    }
}
