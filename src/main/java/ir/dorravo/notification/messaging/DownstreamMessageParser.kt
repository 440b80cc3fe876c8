/*
 * Turns a raw downstream message into a typed object by running the descriptor's Moshi adapter
 * over the already decoded JSON content, and emits one item on success. On any failure it logs the
 * message type and content, passes the content to the optional onParseError callback and emits
 * nothing, so a bad message ends no stream.
 */
package ir.dorravo.notification.messaging

import com.squareup.moshi.JsonDataException
import io.reactivex.Observable
import ir.dorravo.internal.log.Mlog
import java.io.IOException

class DownstreamMessageParser(
    val descriptor: MessageDescriptor,
    val moshiHolder: MoshiHolder,
    val onParseError: ((Map<String, Any?>) -> Unit)?,
) : (RawMessage) -> Observable<Any> {

    override fun invoke(rawMessage: RawMessage): Observable<Any> {
        return try {
            val adapter = descriptor.adapterFactory(moshiHolder.metrixMoshi.moshi)
            Observable.just(adapter.fromJsonValue(rawMessage.content))
        } catch (e: Exception) {
            when (e) {
                is IOException, is JsonDataException -> {
                    Mlog.error("Messaging", MessageHandlingException("Could not parse downstream message", e),
                               "Message Type" to descriptor.type,
                               "Message" to moshiHolder.metrixMoshi.adapter(Any::class.java)
                                   .toJson(rawMessage.content))
                }
                else -> {
                    Mlog.wtf("Messaging",
                             MessageHandlingException("Unexpected error occurred on downstream message parsing", e),
                             "Message Type" to descriptor.type,
                             "Message" to moshiHolder.metrixMoshi.adapter(Any::class.java)
                                 .toJson(rawMessage.content))
                }
            }
            try {
                // The cast throws for content that is not a map. That exception, and any from the
                // callback, is swallowed so the empty result is still returned.
                onParseError?.invoke(rawMessage.content as Map<String, Any?>)
            } catch (e: Exception) {
                // Do nothing
            }
            Observable.empty()
        }
    }
}
