package ir.dorravo.notification.prompt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import ir.dorravo.internal.log.Mlog
import ir.dorravo.notification.inapp.InAppActivityAvailableListener

/** Marks the class that handles a permission request's result. */
internal interface PermissionCallback

/** The outcome of the notification permission prompt. */
internal object PermissionPromptState {
    /** Whether the app may ask for the permission. */
    var promptEnabled = true

    /** The last result: true granted, false denied, null not asked yet. */
    var permissionGranted: Boolean? = null

    fun onPermissionResult(granted: Boolean) {
        permissionGranted = granted
        Mlog.info("Notification", "Notification permission result", "Granted" to granted)
    }
}

/** Handles the result of the notification permission request. */
internal object PermissionsHelper : PermissionCallback {
    fun handleResult(granted: Boolean) {
        PermissionPromptState.onPermissionResult(granted)
    }
}

/** Starts the permission activity once an activity of the app is shown. */
internal class PermissionActivityListener : InAppActivityAvailableListener() {
    override fun available(activity: Activity) {
        if (activity is MetrixPermissionsActivity) return
        MetrixPermissionsActivity.callbackMap[PERMISSION_TYPE] = PermissionsHelper
        activity.startActivity(
            Intent(activity, MetrixPermissionsActivity::class.java)
                .putExtra("INTENT_EXTRA_PERMISSION_TYPE", PERMISSION_TYPE)
                .putExtra("INTENT_EXTRA_ANDROID_PERMISSION_STRING", PERMISSION)
                .putExtra("INTENT_EXTRA_CALLBACK_CLASS", PermissionsHelper::class.java.name)
        )
    }

    companion object {
        private const val PERMISSION_TYPE = "NOTIFICATION"
        private const val PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }
}

internal object SettingsDialogHelper {
    /** Offers to open the settings; cancelling runs [onCancel]. */
    fun showSettingsDialog(activity: Activity, title: String, message: String, onSettings: Runnable, onCancel: Runnable) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onSettings.run() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel.run() }
            .setOnCancelListener { onCancel.run() }
            .show()
    }
}
