// Stand-in for Expo's permissions interface (expo-modules-core). CurrentGrants answers from the
// app's current grant and shows no dialog.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager

/**
 * Has no UNDETERMINED value, unlike Expo's enum, so each permission comes back only granted or
 * denied.
 */
enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

class CurrentGrants(private val context: Context) : Permissions {
  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(
      permissions.associateWith {
        val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      },
    )
  }
}
