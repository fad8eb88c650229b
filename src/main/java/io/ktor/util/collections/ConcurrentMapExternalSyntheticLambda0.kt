package io.ktor.util.collections

import java.util.function.Function

/**
 * Adapts the Kotlin transform to java.util.function.Function.
 */
class ConcurrentMapExternalSyntheticLambda0(
  val transform: (Any?) -> Any?
) : Function<Any?, Any?> {
    /**
     * Each call passes the stored transform and key through.
     */
    override fun apply(obj: Any?): Any? = transform(obj)
}
