/*
 * Drives the KahfCallService module through an in-process ExpoHost under Robolectric and reads the
 * notifications it posts through the shadow NotificationManager. Each test builds its own host.
 * Setting runsServices to false keeps a started service from running, so a test can observe a
 * start that has not settled yet. The tests cover a normal start and stop, a stop sent while the
 * start is pending, a service that never answers, and a context that throws on start.
 */
package online.minolia.callservice

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import online.minolia.example.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KahfCallServiceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  /**
   * Reads each notification's title extra, so the assertions compare the labels shown to the user
   * rather than notification ids.
   */
  private fun titles() = notifications.allNotifications.map { it.extras.getString("android.title") }

  /**
   * Turns a rejected promise into its code and message. It throws if the call is still pending or
   * failed with anything other than a CodedException.
   */
  private fun failure(result: Result<Any?>?) = (result!!.exceptionOrNull() as CodedException).let { it.code to it.message }

  @Test
  fun startShowsTheLabelAndStopRemovesIt() {
    val host = ExpoHost()
    assertNull(host.value("KahfCallService", "start", "Call with Yusuf"))
    assertEquals(listOf("Call with Yusuf"), titles())
    assertNull(host.value("KahfCallService", "stop"))
    assertEquals(emptyList<String>(), titles())
  }

  @Test
  fun aStopDuringAPendingStartIsCarriedOutWhenItSettles() {
    val host = ExpoHost()
    host.runsServices = false
    val start = host.callAsync("KahfCallService", "start", "Call")
    assertNull(host.value("KahfCallService", "stop"))
    host.runsServices = true
    // The stop must not be lost: once the held service may run, the start still resolves with null
    // and no notification is left.
    host.runUntil { start.result != null && titles().isEmpty() }
    assertNull(start.result!!.getOrThrow())
  }

  @Test
  fun aServiceThatNeverAnswersIsRejectedAfterFourSeconds() {
    val host = ExpoHost()
    host.runsServices = false
    val start = host.callAsync("KahfCallService", "start", "Call")
    host.runUntil { shadowOf(app).peekNextStartedService() != null }
    // Idling 3,999 ms and then 1 more ms fixes the timeout at exactly 4,000 ms of main-looper time
    // after the service start is seen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_999))
    assertNull(start.result)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals("E_FGS" to "no answer from the service in 4 s", failure(start.result))
  }

  @Test
  fun aStartFailureIsRejected() {
    val refusing = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
      override fun startForegroundService(service: Intent) = throw SecurityException("not allowed")
    }
    val host = ExpoHost(context = refusing)
    // The SecurityException from the wrapped context comes back as E_FGS, with a message made of
    // the exception's class name and its text.
    assertEquals("E_FGS" to "SecurityException: not allowed", failure(host.call("KahfCallService", "start", "Call")))
  }
}
