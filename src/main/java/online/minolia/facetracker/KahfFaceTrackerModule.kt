/*
 * Exposes a JS module that reports device details and camera permission, asks for camera access,
 * and runs one AvatarTracker tied to the current screen's lifecycle. Start, stop and teardown all
 * post their work to the main thread, so the tracker field is only touched there and those calls
 * run in the order they were made. Tracker updates come back through a callback and are sent out
 * as JS events.
 */
package online.minolia.facetracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Camera face tracking for Kahf, Android side. Reports device capabilities,
 * asks for camera access, and starts or stops an [AvatarTracker] whose
 * updates are forwarded to JS as events.
 */
class KahfFaceTrackerModule : Module() {
  // The live tracker, if the camera is currently on.
  private var tracker: AvatarTracker? = null
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Throws when there is no React context, so capabilities and cameraStatus can throw too.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("E_NO_CONTEXT", "No React context", null)

  override fun definition() = ModuleDefinition {
    Name("KahfFaceTracker")

    Events("onPose", "onStatus")

    Function("capabilities") {
      mapOf(
        "faceTracking" to true,
        "camera" to cameraStatus(),
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "systemVersion" to "Android ${Build.VERSION.RELEASE}"
      )
    }

    // With no permissions service the promise resolves false instead of rejecting.
    AsyncFunction("requestCameraPermission") { promise: Promise ->
      val permissions = appContext.permissions
      if (permissions == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      permissions.askForPermissions(
        object : PermissionsResponseListener {
          override fun onResult(result: Map<String, PermissionsResponse>) {
            val camera = result[Manifest.permission.CAMERA]
            // If the result has no camera entry, the comparison is against null and resolves
            // false.
            promise.resolve(camera?.status == PermissionsStatus.GRANTED)
          }
        },
        Manifest.permission.CAMERA
      )
    }

    AsyncFunction("start") { options: StartOptions, promise: Promise ->
      mainHandler.post {
        // A missing context rejects with E_NO_CONTEXT before the permission check runs.
        val ctx = try { context } catch (e: CodedException) {
          promise.reject(e)
          return@post
        }
        if (cameraStatus() != "granted") {
          promise.reject(CodedException("E_DENIED", "Camera access is off for Kahf.", null))
          return@post
        }
        // The tracker needs a LifecycleOwner, so an activity that is not one rejects here.
        val lifecycleOwner = appContext.currentActivity as? LifecycleOwner
          ?: run {
            promise.reject(CodedException("E_FAILED", "No screen to attach the camera to.", null))
            return@post
          }

        // Only one tracker runs at a time.
        tracker?.stop()
        val next = AvatarTracker(ctx, lifecycleOwner, options) { name, body ->
          sendEvent(name, body)
        }
        // The field is set before start and cleared if start throws, so a failed tracker is not
        // kept.
        tracker = next
        try {
          next.start()
          promise.resolve(null)
        } catch (e: Throwable) {
          tracker = null
          promise.reject(CodedException("E_FAILED", e.message ?: "The camera could not start.", e))
        }
      }
    }

    AsyncFunction("stop") { promise: Promise ->
      mainHandler.post {
        tracker?.stop()
        tracker = null
        promise.resolve(null)
      }
    }

    // Tearing down the module stops the camera.
    OnDestroy {
      mainHandler.post {
        tracker?.stop()
        tracker = null
      }
    }
  }

  /**
   * Only two values come back: a denied permission also reports "undetermined".
   */
  private fun cameraStatus(): String =
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED
    ) "granted" else "undetermined"
}
