/*
 * Returns the Kotlin reflection type of String each time it is invoked.
 */
package online.minolia.share

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionStringTypeA : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
