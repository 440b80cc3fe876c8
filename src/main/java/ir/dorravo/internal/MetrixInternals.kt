package ir.dorravo.internal

import ir.dorravo.internal.log.Mlog
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the SDK's components. Each module registers its component under its type once it
 * is initialized, and the other modules look it up by that type.
 */
object MetrixInternals {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(name: String, type: Class<T>, component: T) {
        components[type] = component
        Mlog.trace("Init", "Component registered", "Name" to name)
    }

    fun <T> getComponent(type: Class<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return components[type] as T?
    }

    inline fun <reified T> getComponent(): T? = getComponent(T::class.java)
}
