/*
 * Describes List<T> as a reflection Type built from a runtime element class, for APIs such as JSON
 * parsers that take a Type.
 */
package utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ListOfJson<T> (wrapper: Class<T>) : ParameterizedType {
    private val wrapped: Class<*> = wrapper

    override fun getActualTypeArguments(): Array<Type> {
        return arrayOf(wrapped)
    }


    override fun getRawType(): Type {
        return List::class.java
    }

    override fun getOwnerType(): Type? {
        return null
    }
}
