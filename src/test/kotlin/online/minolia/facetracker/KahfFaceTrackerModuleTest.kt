/*
 * Exercises the KahfFaceTracker module against the CameraFeed camera shadow and the device state
 * set up by Device, reading results from the host's recorded events. startTracking sets up a front
 * camera with a 1000 by 800 area, grants the permission, starts tracking and waits until the feed
 * is capturing. Most tests begin from that state. Faces are built with FaceBuilder and pushed
 * through CameraFeed.deliver, and the tests then check the onPose and onStatus events. Errors are
 * compared only by their CodedException code.
 */
package online.minolia.facetracker

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import online.minolia.example.CameraFeed
import online.minolia.example.Device
import online.minolia.example.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.FaceBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed::class])
class KahfFaceTrackerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost()

  private fun code(result: Result<Any?>) = (result.exceptionOrNull() as CodedException).code

  private fun statuses() = host.events.filter { it.first == "onStatus" }.map { it.second["status"] }

  /**
   * Landmarks are added only when a left eye point is given, and then the score also serves as the
   * face id. A face without landmarks gives a pose whose roll is null.
   */
  private fun face(score: Int, bounds: Rect, left: Point? = null, right: Point? = null) =
    FaceBuilder.newBuilder().setScore(score).setBounds(bounds).apply {
      if (left != null) setId(score).setLeftEyePosition(left).setRightEyePosition(right).setMouthPosition(Point(0, 0))
    }.build()

  private fun startTracking() {
    Device.frontCamera(app, Rect(0, 0, 1000, 800))
    Device.grantCamera()
    assertNull(host.value("KahfFaceTracker", "start", mapOf("facing" to "front")))
    host.runUntil { CameraFeed.capturing }
  }

  @Test
  fun capabilitiesAndPermissionFollowTheGrant() {
    assertEquals("undetermined", (host.value("KahfFaceTracker", "capabilities") as Map<*, *>)["camera"])
    assertEquals(false, host.value("KahfFaceTracker", "requestCameraPermission"))
    Device.grantCamera()
    assertEquals("granted", (host.value("KahfFaceTracker", "capabilities") as Map<*, *>)["camera"])
    assertEquals(true, host.value("KahfFaceTracker", "requestCameraPermission"))
  }

  @Test
  fun startOpensTheCameraAndStopClosesIt() {
    startTracking()
    assertNull(host.value("KahfFaceTracker", "stop"))
    assertFalse(CameraFeed.capturing)
    assertEquals(listOf("stopped"), statuses())
  }

  @Test
  fun startIsRefusedWithoutPermissionScreenOrCamera() {
    Device.frontCamera(app)
    // Without the permission, start is refused with E_DENIED before any camera question arises. A
    // back facing that was never set up gives E_FAILED.
    assertEquals("E_DENIED", code(host.call("KahfFaceTracker", "start", emptyMap<String, Any?>())))
    Device.grantCamera()
    assertEquals("E_FAILED", code(host.call("KahfFaceTracker", "start", mapOf("facing" to "back"))))
    host.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertEquals("E_FAILED", code(host.call("KahfFaceTracker", "start", emptyMap<String, Any?>())))
    assertFalse(CameraFeed.capturing)
  }

  @Test
  fun startWithoutAReactContextRejects() {
    // AppContext is built with a null first argument, so start has no React context to use and
    // must reject with E_NO_CONTEXT. The function is called straight from the module definition,
    // bypassing the host.
    val module = KahfFaceTrackerModule().apply { appContext = AppContext(null) { _, _ -> } }
    val promise = ExpoHost.HostPromise()
    module.definition().functions.getValue("start").call(listOf(emptyMap<String, Any?>()), promise)
    host.runUntil { promise.result != null }
    assertEquals("E_NO_CONTEXT", code(promise.result!!))
  }

  @Test
  fun aCameraWithoutFaceDetectionIsRefused() {
    Device.grantCamera()
    Device.frontCamera(app, detects = false)
    assertEquals("E_FAILED", code(host.call("KahfFaceTracker", "start", emptyMap<String, Any?>())))
  }

  @Test
  fun theMostConfidentFaceBecomesAPose() {
    startTracking()
    CameraFeed.deliver(Device.faces(face(30, Rect(0, 0, 100, 100)), face(90, Rect(400, 200, 600, 600), Point(450, 300), Point(550, 400))))
    CameraFeed.deliver(Device.faces(face(60, Rect(100, 100, 300, 300))))
    CameraFeed.deliver(Device.faces())
    host.runUntil { statuses().size == 2 }
    val poses = host.events.filter { it.first == "onPose" }.map { it.second }
    // The score-90 face wins over the score-30 face in the same frame. Its box is 400..600 by
    // 200..600 in the 1000 by 800 area, which gives centre 500/1000 = 0.5 and 400/800 = 0.5, and
    // size 200/1000 = 0.2 by 400/800 = 0.5. The 45 degrees of roll matches the eyes at (450,300)
    // and (550,400), which are 100 apart on both axes.
    assertEquals(mapOf("x" to 0.5, "y" to 0.5, "width" to 0.2, "height" to 0.5, "roll" to 45.0, "score" to 90), poses[0])
    assertNull(poses[1]["roll"])
    // Three frames give only two statuses: the second frame with a face does not repeat
    // "tracking", and the empty frame gives "no_face".
    assertEquals(listOf("tracking", "no_face"), statuses())
  }

  @Test
  fun theCameraClosesWhileTheScreenIsStopped() {
    startTracking()
    // Backgrounding closes the camera and foregrounding reopens it. The only status emitted across
    // the whole cycle is "stopped".
    host.background()
    assertFalse(CameraFeed.capturing)
    host.foreground()
    host.runUntil { CameraFeed.capturing }
    assertTrue(CameraFeed.capturing)
    assertEquals(listOf("stopped"), statuses())
  }
}
