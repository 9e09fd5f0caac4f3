// Stand-in for Expo's modules core (expo-modules-core): where an async function's body runs.
package expo.modules.kotlin.functions

enum class Queues {
  /** The main looper. */
  MAIN,

  /** The modules' background queue, where async functions run unless told otherwise. */
  DEFAULT,
}
