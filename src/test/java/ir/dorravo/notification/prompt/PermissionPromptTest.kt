/*
 * Drives the notification-permission prompt. With notifications disabled, starting the SDK and
 * setting up an activity launches MetrixPermissionsActivity, and the tests keep that intent to
 * replay it. answer plays one full round: it opens the prompt screen, checks the one permission
 * requested, returns a result, resumes the main activity, runs the looper, and reads
 * PermissionPromptState.permissionGranted. The rationale flag before and after the result
 * separates a first denial from a never-ask-again denial. The fallbackToSettings switch turns the
 * second case into a settings dialog.
 */
package ir.dorravo.notification.prompt

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import ir.dorravo.TestSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionPromptTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permission = "android.permission.POST_NOTIFICATIONS"
    private lateinit var main: ActivityController<Activity>
    private lateinit var prompt: Intent

    @Before
    fun startWithNotificationsOff() {
        // Notifications are switched off before the SDK starts, so the prompt is due as soon as an
        // activity is set up.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        TestSdk.start()
        main = Robolectric.buildActivity(Activity::class.java).setup()
        // The prompt started during setup is captured here as the next started activity.
        prompt = shadowOf(main.get()).nextStartedActivity
    }

    @After
    fun resetFallback() {
        // fallbackToSettings is static, so it is reset after each test to keep its value out of
        // the next one.
        MetrixPermissionsActivity.fallbackToSettings = false
    }

    /** Shows the prompt as Android would, answers it, and returns what reached the state. */
    private fun answer(granted: Boolean, rationaleAfter: Boolean = false): Boolean? {
        // Cleared first, so a null return means the round reported nothing rather than repeating
        // an earlier answer.
        PermissionPromptState.permissionGranted = null
        // No rationale before the request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        main.pause()
        val screen = Robolectric.buildActivity(MetrixPermissionsActivity::class.java, prompt).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // The rationale value after the result: true after a first denial, false when the user
        // chose never ask again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, rationaleAfter)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        screen.pause()
        main.resume()
        // 500 ms of main-looper time lets posted work, such as the report or the dialog, run
        // before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return PermissionPromptState.permissionGranted
    }

    @Test
    fun promptStartsOnResumedActivityAndReportsResult() {
        assertEquals(MetrixPermissionsActivity::class.java.name, prompt.component!!.className)
        assertEquals(permission, prompt.getStringExtra("INTENT_EXTRA_ANDROID_PERMISSION_STRING"))
        assertEquals(true, answer(granted = true))
        // Each call replays the same intent on a fresh prompt screen, so the two rounds run
        // independently.
        assertEquals(false, answer(granted = false))
    }

    @Test
    fun denialAfterNeverAskAgainOffersSettings() {
        MetrixPermissionsActivity.fallbackToSettings = true
        // A first denial (a rationale is due afterwards) reports at once, with no dialog.
        assertEquals(false, answer(granted = false, rationaleAfter = true))
        // A first denial with fallbackToSettings on shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Already set to never ask again (no rationale before or after): settings are offered.
        assertNull(answer(granted = false))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Declining the settings dialog is what finally reports false; before this click the state
        // stays null.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, PermissionPromptState.permissionGranted)
    }
}
