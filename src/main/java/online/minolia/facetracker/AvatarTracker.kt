package online.minolia.facetracker

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.math.atan2

/**
 * Follows the user's face with the camera's own face detection (camera2 statistics). Each capture
 * result's most confident face goes out as an onPose event; onStatus tells the state: "tracking",
 * "no_face", "stopped", or "error" with a message.
 *
 * The camera is open only while the screen is started. Everything runs on the main thread.
 */
class AvatarTracker(
  context: Context,
  private val lifecycleOwner: LifecycleOwner,
  private val options: StartOptions,
  private val emit: (String, Map<String, Any?>) -> Unit,
) {
  private val cameraManager = context.getSystemService(CameraManager::class.java)!!
  private val handler = Handler(Looper.getMainLooper())
  private var cameraId: String? = null
  private var detectMode = CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF
  private var activeArray: Rect? = null
  private var wanted = false
  private var device: CameraDevice? = null
  private var session: CameraCaptureSession? = null
  private var reader: ImageReader? = null
  private var status: String? = null

  private val observer = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_START -> open()
      Lifecycle.Event.ON_STOP -> {
        close()
        report("stopped")
      }
      else -> Unit
    }
  }

  private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) =
      onResult(result)
  }

  /** Picks the camera and follows the screen; throws when no camera fits or detects faces. */
  fun start() {
    val facing = if (options.facing == "back") CameraMetadata.LENS_FACING_BACK else CameraMetadata.LENS_FACING_FRONT
    val (id, characteristics) = cameraManager.cameraIdList.asSequence()
      .map { it to cameraManager.getCameraCharacteristics(it) }
      .firstOrNull { it.second.get(CameraCharacteristics.LENS_FACING) == facing }
      ?: throw IllegalStateException("This device has no ${options.facing} camera.")
    val modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES) ?: IntArray(0)
    detectMode = when {
      CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL in modes -> CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL
      CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE in modes -> CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
      else -> throw IllegalStateException("The ${options.facing} camera offers no face detection.")
    }
    activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    cameraId = id
    lifecycleOwner.lifecycle.addObserver(observer)
  }

  /** Closes the camera for good. */
  fun stop() {
    lifecycleOwner.lifecycle.removeObserver(observer)
    close()
    report("stopped")
  }

  private fun open() {
    val id = cameraId ?: return
    if (wanted) return
    wanted = true
    try {
      cameraManager.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          if (!wanted) return camera.close()
          device = camera
          configure(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
          camera.close()
          if (device === camera) fail("The camera was disconnected.")
        }

        override fun onError(camera: CameraDevice, error: Int) {
          camera.close()
          if (device === camera || device == null) fail("The camera failed (error $error).")
        }
      }, handler)
    } catch (e: Exception) {
      fail(e.message ?: "The camera could not be opened.")
    }
  }

  private fun configure(camera: CameraDevice) {
    // The camera needs a target to capture into; only the results' face statistics are read.
    val target = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2).also { reader = it }
    target.setOnImageAvailableListener({ it.acquireLatestImage()?.close() }, handler)
    try {
      @Suppress("DEPRECATION")
      camera.createCaptureSession(listOf(target.surface), object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(configured: CameraCaptureSession) {
          if (device !== camera) return configured.close()
          session = configured
          val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(target.surface)
            set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, detectMode)
          }
          try {
            configured.setRepeatingRequest(request.build(), captureCallback, handler)
          } catch (e: Exception) {
            fail(e.message ?: "The camera could not start capturing.")
          }
        }

        override fun onConfigureFailed(failed: CameraCaptureSession) {
          if (device === camera) fail("The camera session could not be configured.")
        }
      }, handler)
    } catch (e: Exception) {
      fail(e.message ?: "The camera session could not be created.")
    }
  }

  /** One capture result: its most confident face as a pose, or the no-face status. */
  internal fun onResult(result: CaptureResult) {
    val face = result.get(CaptureResult.STATISTICS_FACES)?.maxByOrNull { it.score }
    val area = activeArray
    if (face == null || area == null) return report("no_face")
    val bounds = face.bounds
    val left = face.leftEyePosition
    val right = face.rightEyePosition
    // The angle of the line from one eye to the other; only full detection gives landmarks.
    val roll = if (left != null && right != null) {
      Math.toDegrees(atan2((right.y - left.y).toDouble(), (right.x - left.x).toDouble()))
    } else {
      null
    }
    report("tracking")
    emit(
      "onPose",
      mapOf(
        "x" to (bounds.exactCenterX() - area.left).toDouble() / area.width(),
        "y" to (bounds.exactCenterY() - area.top).toDouble() / area.height(),
        "width" to bounds.width().toDouble() / area.width(),
        "height" to bounds.height().toDouble() / area.height(),
        "roll" to roll,
        "score" to face.score,
      ),
    )
  }

  private fun fail(message: String) {
    close()
    report("error", message)
  }

  private fun close() {
    wanted = false
    session?.close()
    session = null
    device?.close()
    device = null
    reader?.close()
    reader = null
  }

  /** Sends a status when it changes; an error always goes out with its message. */
  private fun report(next: String, message: String? = null) {
    if (next == status && message == null) return
    status = next
    emit("onStatus", mapOf("status" to next, "message" to message))
  }
}
