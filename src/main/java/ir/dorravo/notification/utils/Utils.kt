package ir.dorravo.notification.utils

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.util.Patterns
import android.webkit.URLUtil
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

internal class MetrixNotificationUnhandledException(cause: Throwable) : Exception(cause)

/** Opens a stream to the url on the calling thread; an http status other than 2xx fails. */
internal class HttpUtils {
    fun requestBlockingStream(url: String): InputStream {
        val connection = URL(url).openConnection()
        if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
            throw java.io.IOException("Request failed with status ${connection.responseCode}: $url")
        }
        return connection.getInputStream()
    }
}

internal object IdGenerator {
    private const val CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    fun generateId(length: Int) = String(CharArray(length) { CHARACTERS[Random.nextInt(CHARACTERS.length)] })
}

internal fun String?.isValidWebUrl(): Boolean =
    this != null && URLUtil.isNetworkUrl(this) && Patterns.WEB_URL.matcher(this).matches()

/** The id a message's notification is posted under, so it can be cancelled by message id. */
internal fun notificationIdOf(messageId: String) = messageId.hashCode()

internal fun areNotificationsEnabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled()

internal fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

/** Runs the block once the activity's decor view has been laid out. */
internal fun decorViewReady(activity: Activity, block: () -> Unit) {
    activity.window.decorView.post(block)
}

/** The cutout and status bar insets, as top, bottom, right, left. */
internal fun getCutoutAndStatusBarInsets(activity: Activity): IntArray {
    val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
        ?.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
        ?: return IntArray(4)
    return intArrayOf(insets.top, insets.bottom, insets.right, insets.left)
}

/** The window's whole width, system bars included. */
internal fun getFullbleedWindowWidth(activity: Activity) = activity.window.decorView.width.takeIf { it > 0 }
    ?: activity.resources.displayMetrics.widthPixels

internal fun getWindowWidth(activity: Activity) = visibleFrame(activity).width()

internal fun getWindowHeight(activity: Activity) = visibleFrame(activity).height()

private fun visibleFrame(activity: Activity) = Rect().also {
    activity.window.decorView.getWindowVisibleDisplayFrame(it)
    if (it.isEmpty) it.set(0, 0, activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels)
}

internal fun isKeyboardUp(activityReference: WeakReference<Activity>): Boolean {
    val activity = activityReference.get() ?: return false
    return ViewCompat.getRootWindowInsets(activity.window.decorView)?.isVisible(WindowInsetsCompat.Type.ime()) == true
}
