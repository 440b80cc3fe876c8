package ir.dorravo.internal.messaging

import ir.dorravo.internal.MetrixMoshi
import ir.dorravo.internal.log.Mlog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

enum class SendPriority { WHENEVER }

/** An upstream message, serialized and waiting to be sent. */
class QueuedMessage(val type: String, val json: String, val priority: SendPriority)

/**
 * Takes the upstream messages. Each is serialized with the adapter of its registered type and
 * kept in [queue] for sending.
 */
class Courier(private val moshi: MetrixMoshi) {
    private val messageTypes = ConcurrentHashMap<Class<*>, String>()
    val queue = ConcurrentLinkedQueue<QueuedMessage>()

    fun registerMessageType(type: String, messageClass: Class<*>) {
        messageTypes[messageClass] = type
    }

    fun newMessage(message: Any, priority: SendPriority) {
        val type = messageTypes[message.javaClass]
            ?: throw IllegalArgumentException("No message type is registered for ${message.javaClass.name}")
        queue.add(QueuedMessage(type, moshi.adapter(message.javaClass).toJson(message), priority))
        Mlog.debug("Messaging", "Upstream message queued", "Type" to type, "Priority" to priority)
    }
}

/**
 * Collects message types and hands them to the courier on [register].
 */
class MessageRegistry(private val courier: Courier) {
    private val pending = mutableMapOf<String, Class<*>>()

    fun withSystemEvent(type: String, messageClass: Class<*>): MessageRegistry {
        pending[type] = messageClass
        return this
    }

    fun register() {
        pending.forEach { (type, messageClass) -> courier.registerMessageType(type, messageClass) }
        pending.clear()
    }
}
