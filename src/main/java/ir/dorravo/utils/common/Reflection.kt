/*
 * Calls a public static method found by class and method name through reflection, and parses a
 * JSON object into a string-to-string map with Moshi.
 */
package ir.dorravo.utils.common

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

object Reflection {
    fun invokeStaticMethod(className: String, methodName: String, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? =
        Class.forName(className).getMethod(methodName, *parameterTypes).invoke(null, *args)
}

fun jsonToMap(moshi: Moshi, json: String): Map<String, String>? =
    moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))
        .fromJson(json)
