package ir.dorravo

import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.init.MetrixInitProvider
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.inapp.InAppMessageLifecycle
import ir.dorravo.notification.inapp.InAppMessagePresenter
import ir.dorravo.notification.prompt.MetrixPermissionsActivity
import ir.dorravo.notification.prompt.PermissionPromptState
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Starts the SDK in a test as Android does at app start, after clearing what an earlier test in
 * the same sandbox left in static state.
 */
internal object TestSdk {
    fun start(context: Context = RuntimeEnvironment.getApplication()): NotificationComponent? {
        flushCpu()
        (MetrixInternals::class.java.getDeclaredField("components").apply { isAccessible = true }
            .get(MetrixInternals) as MutableMap<*, *>).clear()
        WorkManagerImpl.setDelegate(null)
        InAppMessageLifecycle.layoutListeners.clear()
        InAppMessageLifecycle.observers.clear()
        InAppMessageLifecycle.listeners.clear()
        InAppMessageLifecycle.activityListeners.clear()
        InAppMessagePresenter.activeInstance = null
        MetrixPermissionsActivity.waiting = false
        MetrixPermissionsActivity.callbackMap.clear()
        PermissionPromptState.promptEnabled = true
        PermissionPromptState.permissionGranted = null
        MetrixInitProvider().attachInfo(context, ProviderInfo())
        return MetrixInternals.getComponent(NotificationComponent::class.java)
    }

    /** Waits until the cpu executor has run everything handed to it so far. */
    fun flushCpu() {
        val done = CountDownLatch(1)
        cpuExecutor { done.countDown() }
        check(done.await(10, TimeUnit.SECONDS)) { "cpu executor did not finish" }
    }

    /** Runs the cpu executor and the main looper until both are idle. */
    fun settle() {
        repeat(3) {
            flushCpu()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
