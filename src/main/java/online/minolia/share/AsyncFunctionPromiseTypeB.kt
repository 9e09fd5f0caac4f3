/*
 * Returns the Kotlin reflection type of Promise each time it is invoked.
 */
package online.minolia.share

import expo.modules.kotlin.Promise

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPromiseTypeB : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
