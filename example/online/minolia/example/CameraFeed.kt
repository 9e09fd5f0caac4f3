package online.minolia.example

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

/**
 * The camera's part: Robolectric's capture session takes a repeating request but never answers it.
 * This shadow keeps the request, so that the host can deliver capture results as the camera would.
 */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraFeed : ShadowCameraCaptureSessionImpl() {
  @RealObject
  private lateinit var session: CameraCaptureSessionImpl

  @Implementation
  override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    repeating = { result -> handler!!.post { callback!!.onCaptureCompleted(session, request, result) } }
    return super.setRepeatingRequest(request, callback, handler)
  }

  @Implementation
  override fun close() {
    repeating = null
    super.close()
  }

  companion object {
    private var repeating: ((TotalCaptureResult) -> Unit)? = null

    /** Whether a session is capturing, as the tracker asked. */
    val capturing get() = repeating != null

    fun deliver(result: TotalCaptureResult) = repeating!!.invoke(result)
  }
}
