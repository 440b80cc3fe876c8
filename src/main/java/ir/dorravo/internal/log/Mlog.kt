/*
 * Writes the SDK's log lines through android.util.Log, with one group of methods per level and
 * every tag prefixed with "Metrix/". Most variants append key/value pairs to the message. Some
 * also take a throwable, either next to a message or standing in for it through its toString.
 */
package ir.dorravo.internal.log

import android.util.Log

/**
 * The SDK's logger. Every line goes to android.util.Log under "Metrix/<tag>", followed by the
 * given data pairs.
 */
object Mlog {
    fun trace(tag: String, message: String, vararg data: Pair<String, Any?>) =
        Log.v(tag(tag), line(message, data))

    fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) =
        Log.d(tag(tag), line(message, data))

    fun info(tag: String, message: String, vararg data: Pair<String, Any?>) =
        Log.i(tag(tag), line(message, data))

    /**
     * Unlike the other methods, this one puts a bracketed sub-tag before the message and takes no
     * data pairs; for example, sub-tag "Action" and message "Run" give "[Action] Run".
     */
    fun info(tag: String, subTag: String, message: String) = Log.i(tag(tag), "[$subTag] $message")

    fun warn(tag: String, message: String, vararg data: Pair<String, Any?>) =
        Log.w(tag(tag), line(message, data))

    fun warn(tag: String, message: String, throwable: Throwable, vararg data: Pair<String, Any?>) =
        Log.w(tag(tag), line(message, data), throwable)

    /**
     * With no message given, the throwable's toString becomes the message, for example
     * "java.io.IOException: closed".
     */
    fun warn(tag: String, throwable: Throwable, vararg data: Pair<String, Any?>) =
        Log.w(tag(tag), line(throwable.toString(), data), throwable)

    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) =
        Log.e(tag(tag), line(message, data))

    fun error(tag: String, message: String, throwable: Throwable, vararg data: Pair<String, Any?>) =
        Log.e(tag(tag), line(message, data), throwable)

    fun error(tag: String, throwable: Throwable, vararg data: Pair<String, Any?>) =
        Log.e(tag(tag), line(throwable.toString(), data), throwable)

    fun wtf(tag: String, throwable: Throwable, vararg data: Pair<String, Any?>) =
        Log.wtf(tag(tag), line(throwable.toString(), data), throwable)

    private fun tag(tag: String) = "Metrix/$tag"

    /**
     * Message "Sent" with pairs "Id" to 5 and "Ok" to true gives "Sent  {Id: 5, Ok: true}", with
     * two spaces before the brace. With no pairs the message stays unchanged.
     */
    private fun line(message: String, data: Array<out Pair<String, Any?>>) =
        if (data.isEmpty()) message else message + data.joinToString(", ", "  {", "}") { "${it.first}: ${it.second}" }
}
