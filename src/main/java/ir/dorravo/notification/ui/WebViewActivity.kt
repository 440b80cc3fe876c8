package ir.dorravo.notification.ui

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.squareup.moshi.Moshi
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.di.NotificationComponent
import ir.dorravo.notification.internal.NotificationException
import ir.dorravo.notification.messaging.MessageSender

/**
 * Shows the page of a notification's web view action. The page posts a form through the
 * "MetrixWebView" interface; the form is sent upstream and the screen closes.
 */
class WebViewActivity : Activity() {
    lateinit var moshi: Moshi
    var messageId: String? = null
    internal lateinit var messageSender: MessageSender
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = MetrixInternals.getComponent(NotificationComponent::class.java)
            ?: throw NotificationException("Component not found")
        moshi = component.moshi().moshi
        messageSender = component.messageSender()
        messageId = intent.getStringExtra("original_msg_id")
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(FormBridge(), "MetrixWebView")
        setContentView(webView)
        intent.getStringExtra("webview_url")?.let { webView.loadUrl(it) }
    }

    inner class FormBridge {
        @JavascriptInterface
        fun postForm(json: String) = WebViewFormSender(this@WebViewActivity, json)()
    }
}
