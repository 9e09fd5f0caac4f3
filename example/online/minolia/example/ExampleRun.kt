package online.minolia.example

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.FaceBuilder

/**
 * The example: the JavaScript side's calls, once for each job, on input made here. Run it with
 * `mvn -q test -Dtest=ExampleRun`; it prints each result and event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraFeed::class])
class ExampleRun {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun run() {
    // Left behind by an earlier process, before the modules start: two days old, or new.
    val old = System.currentTimeMillis() - 48 * 3_600_000L
    val leftovers = listOf("kahf-video/old.mp4", "kahf-video/new.mp4", "ImagePicker/old.mov", "ImagePicker/old.jpg")
      .map { name ->
        File(app.cacheDir, name).apply {
          parentFile!!.mkdirs()
          writeText(name)
          if ("old" in name) setLastModified(old)
        }
      }
    val shared = Device.sender(
      mapOf(
        "photo" to SharedFile("Beach.JPG", "image/jpeg", ByteArray(3000) { (it * 7).toByte() }),
        "notes" to SharedFile("notes", "text/plain", "Salam from the notes app".toByteArray()),
        "scan" to SharedFile("scan.pdf", "application/pdf", ByteArray(64), declaredSize = 20L shl 20),
        "gone" to SharedFile("gone.doc", null, null),
      ),
    )
    val launch = Intent(Intent.ACTION_SEND).setType("image/jpeg")
      .putExtra(Intent.EXTRA_STREAM, shared["photo"]).putExtra(Intent.EXTRA_TEXT, "From the beach")
    val host = ExpoHost(launch)

    println("== KahfShare")
    val launched = host.value("KahfShare", "takeLaunchShare") as String
    host.call("KahfShare", "takeLaunchShare")
    println("  leftovers kept after the startup sweep: ${leftovers.filter { it.exists() }.map { it.path.substringAfter("cache/") }}")

    host.background()
    host.activity.intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared["notes"], shared["scan"], shared["gone"]))
    host.foreground()
    host.awaitEvents("onShare", 1)
    host.newIntent(
      Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "https://example.org/talk").putExtra(Intent.EXTRA_SUBJECT, "A talk"),
    )
    host.awaitEvents("onShare", 2)
    @Suppress("UNCHECKED_CAST")
    (host.value("KahfShare", "listBatches") as List<String>).forEach { host.call("KahfShare", "readBatch", it) }
    host.call("KahfShare", "readBatch", "../share-inbox")

    val photo = File(app.cacheDir, "share-inbox/$launched/item-1.jpg")
    host.call("KahfShare", "sha256File", photo.path)
    host.call("KahfShare", "sha256File", shared["notes"].toString())
    host.call("KahfShare", "sha256File", File(app.cacheDir, "missing").path)
    host.call("KahfShare", "discardFile", File(app.cacheDir, "kahf-video/new.mp4").path)
    host.call("KahfShare", "discardFile", photo.path)
    println("  outside the inbox kept: ${leftovers[1].exists()}; inbox photo kept: ${photo.exists()}")
    host.call("KahfShare", "deleteBatch", launched)
    host.call("KahfShare", "listBatches")

    Device.viewer(shared["notes"]!!, "text/plain")
    host.call("KahfShare", "openDocument", shared["notes"].toString(), "text/plain")
    println("  started: ${shadowOf(host.activity).nextStartedActivity}")
    host.call("KahfShare", "openDocument", shared["scan"].toString(), "application/pdf")
    host.call("KahfShare", "openDocument", Uri.fromFile(photo).toString(), "image/jpeg")

    val video = File(app.cacheDir, "ImagePicker/trip.mp4").path
    Device.video(video, width = 1920, height = 1080, rotation = 90, durationMs = 12_000, frames = 6, audio = true)
    host.call("KahfShare", "probeVideo", video)
    host.call("KahfShare", "probeVideo", File(app.cacheDir, "ImagePicker/none.mp4").path)
    host.call(
      "KahfShare", "compressVideo", "job-1", video,
      mapOf("videoBitrate" to 1_000_000, "maxLongSide" to 1280, "maxShortSide" to 720, "endMs" to 8_000),
    )
    host.call("KahfShare", "cancelVideo", "job-2")
    host.call("KahfShare", "compressVideo", "job-2", video, emptyMap<String, Any?>())

    println("== KahfCallService")
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    host.call("KahfCallService", "start", "Call with Amina")
    println("  notifications: ${notifications.allNotifications.map { it.extras.getString("android.title") }}")
    host.call("KahfCallService", "stop")
    println("  notifications: ${notifications.allNotifications.size}")

    println("== KahfFaceTracker")
    Device.frontCamera(app)
    host.call("KahfFaceTracker", "capabilities")
    host.call("KahfFaceTracker", "start", mapOf("facing" to "front"))
    host.call("KahfFaceTracker", "requestCameraPermission")
    Device.grantCamera()
    host.call("KahfFaceTracker", "requestCameraPermission")
    host.call("KahfFaceTracker", "start", mapOf("facing" to "front"))
    host.runUntil { CameraFeed.capturing }
    val face = FaceBuilder.newBuilder().setBounds(Rect(1500, 900, 2500, 2100)).setScore(92).setId(1)
      .setLeftEyePosition(Point(1800, 1300)).setRightEyePosition(Point(2200, 1340)).setMouthPosition(Point(2000, 1800))
    CameraFeed.deliver(Device.faces(face.build()))
    CameraFeed.deliver(Device.faces())
    host.awaitEvents("onStatus", 2)
    host.call("KahfFaceTracker", "stop")
    host.destroy()
  }
}
