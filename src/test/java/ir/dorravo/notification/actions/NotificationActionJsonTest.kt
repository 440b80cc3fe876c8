/*
 * Checks the polymorphic JSON adapter for notification actions, taken from the SDK's Moshi
 * instance once TestSdk.start has run. One test maps each action_type letter to the class it reads
 * as. The other reads JSON, writes it back, and expects exactly the same text.
 */
package ir.dorravo.notification.actions

import ir.dorravo.TestSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationActionJsonTest {
    /**
     * The lazy delegate puts off TestSdk.start until a test first reads the adapter.
     */
    private val adapter by lazy { TestSdk.start()!!.moshi().adapter(NotificationAction::class.java) }

    @Test
    fun `action_type picks the action, none gives the app action, unknown or broken gives the fallback`() {
        // The last two rows show two cases that give the fallback: an unknown letter, and a known
        // letter ("T") missing a field it needs ("activity"). The row with no action_type shows
        // that other fields such as url do not change the result, which is still AppAction.
        mapOf(
            """{"action_type":"D"}""" to DismissAction::class,
            """{"action_type":"A"}""" to AppAction::class,
            """{"action_type":"U","url":"https://example.com"}""" to UrlAction::class,
            """{"action_type":"I","action":"android.intent.action.VIEW"}""" to IntentAction::class,
            """{"action_type":"C"}""" to CafeBazaarRateAction::class,
            """{"action_type":"G","title":"t","content":"c"}""" to DialogAction::class,
            """{"action_type":"L","dl_url":"https://example.com/a.apk","package_name":"a.b"}""" to DownloadAppAction::class,
            """{"action_type":"W","url":"https://example.com"}""" to WebViewAction::class,
            """{"action_type":"O","dl_url":"https://example.com/a.apk","package_name":"a.b"}""" to DownloadAndWebViewAction::class,
            """{"action_type":"T","activity":"a.B"}""" to UserActivityAction::class,
            """{"url":"https://example.com"}""" to AppAction::class,
            """{"action_type":"Z"}""" to FallbackAction::class,
            """{"action_type":"T"}""" to FallbackAction::class
        ).forEach { (json, type) -> assertEquals(json, type, adapter.fromJson(json)!!::class) }
    }

    @Test
    fun `writing puts the action_type back with the fields, and the fallback reads back as the fallback`() {
        // The comparison is on raw strings, so writing must emit action_type first, keep the
        // fields in the order given here, and drop none of them, including the boolean and the
        // long.
        listOf(
            """{"action_type":"D"}""",
            """{"action_type":"O","url":"https://example.com","dl_url":"https://example.com/a.apk","package_name":"a.b","open_immediate":true,"notif_title":"A","time_to_install":60000}"""
        ).forEach { assertEquals(it, adapter.toJson(adapter.fromJson(it))) }
        // FallbackAction has no letter in the table above, yet writing it and reading it back must
        // still produce FallbackAction rather than AppAction.
        assertEquals(FallbackAction::class, adapter.fromJson(adapter.toJson(FallbackAction()))!!::class)
    }
}
