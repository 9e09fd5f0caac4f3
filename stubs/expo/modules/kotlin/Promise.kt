// Stand-in for Expo's modules core (expo-modules-core): the promise a native function settles
// for its JavaScript caller. The host implements it.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
