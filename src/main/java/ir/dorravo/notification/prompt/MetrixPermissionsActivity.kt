/*
 * Shows the system prompt for one Android permission and reports the outcome through
 * PermissionsHelper.handleResult. The launching intent names a permission type, the permission
 * string and a callback class, which must load before anything is requested. Companion fields are
 * shared by every instance: waiting blocks overlapping requests, and fallbackToSettings with
 * neverAskAgainClicked decides whether a denial leads to a dialog pointing to the app's settings
 * page. The activity finishes as soon as a result arrives. The outcome is delivered 500 ms later
 * from a posted block, on whichever activity InAppMessageLifecycle_Provider reports.
 */
package ir.dorravo.notification.prompt

import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.R
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.inapp.InAppActivityAvailableListener
import ir.dorravo.notification.inapp.InAppMessageLifecycle
import ir.dorravo.notification.inapp.InAppMessageLifecycle_Provider
import ir.dorravo.notification.internal.NotificationException

internal class MetrixPermissionsActivity : AppCompatActivity() {
    private var permissionRequestType: String? = null
    private var androidPermissionString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleBundleParams(intent.extras)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleBundleParams(intent.extras)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Cleared first so the next intent can ask again.
        waiting = false
        // Any other request code skips the delayed block, but the activity still finishes below.
        if (requestCode == METRIX_PERMISSION_REQUEST_CODE)
            Handler().postDelayed({
                // Only the first entry is read because exactly one permission is requested.
                val granted = grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED

                // Only checks that a handler exists. Because this runs inside the posted block, a
                // missing entry throws about 500 ms after the activity has finished.
                callbackMap[permissionRequestType]
                    ?: throw RuntimeException("Missing handler for permissionRequestType: $permissionRequestType")

                if (granted)
                    PermissionsHelper.handleResult(true)
                else {
                    if (shouldShowSettings()) {
                        // The returned component is unused. The call only makes a missing
                        // component throw before the settings dialog is built.
                        MetrixInternals.getComponent<NotificationComponent>()
                            ?: throw NotificationException("Component not found")
                        // The dialog cannot use this activity, which was already finished when the
                        // block was posted.
                        val activity = InAppMessageLifecycle_Provider.get().currentActivity

                        if (activity != null) {
                            activity.also {
                                SettingsDialogHelper.showSettingsDialog(
                                    it,
                                    it.getString(R.string.metrix_notification_permission_name_for_title),
                                    it.getString(R.string.metrix_notification_permission_settings_message),
                                    Runnable {
                                        // Opens the system details page for the current activity's
                                        // package, using REQUEST_SETTINGS as the request code.
                                        val intent =
                                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        val uri = Uri.fromParts("package", it.packageName, null)
                                        intent.data = uri
                                        it.startActivityForResult(intent, REQUEST_SETTINGS)
                                    },
                                    Runnable {
                                        PermissionsHelper.handleResult(false)
                                    }
                                )
                            }
                        } else {
                            // With no activity to host the dialog, the denial is reported
                            // directly.
                            PermissionsHelper.handleResult(false)
                        }
                    } else {
                        PermissionsHelper.handleResult(false)
                    }
                }
            }, DELAY_TIME_CALLBACK_CALL.toLong())

        // Runs on the result thread, before finish, so a missing component stops the activity from
        // closing.
        MetrixInternals.getComponent<NotificationComponent>()
            ?: throw NotificationException("Component not found")
        InAppMessageLifecycle_Provider.get()
        // Drops the activity listener registered under TAG.
        InAppMessageLifecycle.activityListeners.remove(TAG)
        // Called before the delayed block runs, so the outcome always arrives after this activity
        // is gone.
        finish()

        overridePendingTransition(R.anim.metrix_fade_in, R.anim.metrix_fade_out)
    }

    @Throws(RuntimeException::class)
    private fun handleBundleParams(bundle: Bundle?) {
        // The callback class is checked before any extra is read. A null bundle fails there with a
        // null-pointer error, not the RuntimeException.
        reregisterCallbackHandlers(bundle)
        permissionRequestType = bundle!!.getString(INTENT_EXTRA_PERMISSION_TYPE)
        androidPermissionString = bundle.getString(INTENT_EXTRA_ANDROID_PERMISSION_STRING)
        // A missing permission extra throws here.
        requestPermission(androidPermissionString!!)
    }

    private fun requestPermission(androidPermissionString: String) {
        // Since waiting lives in the companion, an intent that arrives while a prompt is open is
        // ignored until a result clears it.
        if (!waiting) {
            waiting = true
            // Recorded before asking: true whenever the system would not show a rationale at that
            // moment.
            neverAskAgainClicked =
                !ActivityCompat.shouldShowRequestPermissionRationale(this, androidPermissionString)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(androidPermissionString),
                METRIX_PERMISSION_REQUEST_CODE
            )
        }
    }

    @Throws(RuntimeException::class)
    private fun reregisterCallbackHandlers(bundle: Bundle?) {
        var callbackClassName: String? = null

        try {
            callbackClassName = bundle!!.getString(
                INTENT_EXTRA_CALLBACK_CLASS
            )
            // Only loads and initializes the class. The returned Class is discarded.
            Class.forName(
                callbackClassName
            )

        } catch (e: ClassNotFoundException) {
            throw RuntimeException(
                "Could not find callback class for PermissionActivity: $callbackClassName"
            )
        }

    }

    private fun shouldShowSettings(): Boolean {
        // Example: with fallbackToSettings true, no rationale before the request and still none
        // after the denial, this returns true. If the rationale appears after an ordinary first
        // denial, it returns false.
        return fallbackToSettings && neverAskAgainClicked && !ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            androidPermissionString!!
        )
    }

    companion object {

        /**
         * Key under which this activity's listener is removed from
         * InAppMessageLifecycle.activityListeners.
         */
        const val TAG = "ir.dorravo.notification.prompt.MetrixPermissionsActivity"

        private val INTENT_EXTRA_PERMISSION_TYPE = "INTENT_EXTRA_PERMISSION_TYPE"

        private val INTENT_EXTRA_ANDROID_PERMISSION_STRING =
            "INTENT_EXTRA_ANDROID_PERMISSION_STRING"

        private val INTENT_EXTRA_CALLBACK_CLASS = "INTENT_EXTRA_CALLBACK_CLASS"

        /**
         * Keyed by permission type and shared across instances. onRequestPermissionsResult only
         * checks that a key is present.
         */
        val callbackMap = HashMap<String, PermissionCallback>()

        private val METRIX_PERMISSION_REQUEST_CODE = 2

        var waiting = false
        var activityAvailableListener: InAppActivityAvailableListener? = null
        var fallbackToSettings = false
        private var neverAskAgainClicked = false

        private val REQUEST_SETTINGS = 0x3
        /**
         * Milliseconds between finishing and delivering the result.
         */
        private val DELAY_TIME_CALLBACK_CALL = 500
    }
}
