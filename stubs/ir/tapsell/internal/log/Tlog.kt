// Stand-in for the Tapsell mediation core's logger, part of an ad service not rebuilt here; it writes to android.util.Log.
package ir.tapsell.internal.log

import android.util.Log

object Tlog {
    fun trace(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun trace(tag: String, subTag: String, message: String) {
        Log.v(tag, "[$subTag] $message")
    }

    fun error(tag: String, subTag: String, message: String, vararg data: Pair<String, Any?>) {
        val details = if (data.isEmpty()) "" else data.joinToString(", ", " (", ")") { "${it.first}=${it.second}" }
        Log.e(tag, "[$subTag] $message$details")
    }
}
