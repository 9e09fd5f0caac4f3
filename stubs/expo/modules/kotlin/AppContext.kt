// Stand-in for Expo's modules core (expo-modules-core): what a module sees of the app. The host
// builds it over the application and its current activity, and receives the modules' events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.CurrentGrants
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit,
) {
  var currentActivity: Activity? = null

  val permissions: Permissions? = reactContext?.let(::CurrentGrants)
}
