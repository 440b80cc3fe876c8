// Stand-in for the Tapsell mediation core's component registry, part of an ad service not rebuilt here.
package ir.tapsell.internal

import java.util.concurrent.ConcurrentHashMap

object TapsellInternals {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(type: Class<T>, component: T) {
        components[type] = component
    }

    fun removeComponent(type: Class<*>) {
        components.remove(type)
    }

    fun <T> getComponent(type: Class<T>): T? = components[type]?.let(type::cast)
}
