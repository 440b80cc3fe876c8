package ir.dorravo.internal.init

import android.content.Context

/**
 * Base of each module's initializer. The SDK's start calls preInitialize on every module, then
 * postInitialize on those whose preInitialize succeeded.
 */
open class MetrixComponentInitializer {
    open fun preInitialize(context: Context) {}

    open fun postInitialize(context: Context) {}
}

class ComponentNotAvailableException(component: String) :
    Exception("Component $component is not available")
