// Stand-in for Expo's modules core (expo-modules-core): the base of a native module. The host plays
// Expo's registry: it sets appContext, reads definition() and runs its hooks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}
