/*
 * Parses a JSON object of string pairs from a WebView form and queues it as a UserInputData
 * tracking message with WHENEVER priority. It then finishes the activity, and as a () -> Unit it
 * can be passed on and run later as a callback.
 */
package ir.dorravo.notification.ui

import com.squareup.moshi.Types
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.messaging.TrackNotification

class WebViewFormSender(private val activity: WebViewActivity, val json: String) : () -> Unit {

    private fun sendFormData() {
        try {
            val type = Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                String::class.java
            )
            val jsonConverter = activity.moshi.adapter<Map<String, String>?>(type)
            val map = jsonConverter.fromJson(json)

            // With a null messageId nothing is queued, yet the activity is still finished.
            activity.messageId?.let { messageId ->
                activity.messageSender.courier.newMessage(
                    TrackNotification("UserInputData", messageId, map),
                    SendPriority.WHENEVER
                )
            }
           activity.runOnUiThread { activity.finish() } // closes the activity after sending the data
        } catch (e: Exception) {
            Mlog.error("Notification", "Error in sending WebView form message", e)
        }
    }

    override fun invoke() {
        sendFormData()
    }
}
