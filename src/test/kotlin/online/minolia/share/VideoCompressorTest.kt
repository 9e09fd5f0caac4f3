/*
 * Tests VideoCompressor through the KahfShare functions probeVideo, compressVideo and cancelVideo,
 * and calls its fit and window helpers directly. Device.video writes a synthetic clip under the
 * cache's ImagePicker folder, and compressed output is expected in cache/kahf-video. holdDecoder
 * blocks a job during decoding, so a test can cancel it or background the app while the job is
 * still running. Failures are compared by CodedException code and message.
 */
package online.minolia.share

import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import online.minolia.example.Device
import online.minolia.example.ExpoHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoCompressorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val video = File(app.cacheDir, "ImagePicker/clip.mp4").path
  private val outputs = File(app.cacheDir, "kahf-video")
  private val host = ExpoHost()

  private fun failure(result: Result<Any?>) = (result.exceptionOrNull() as CodedException).let { it.code to it.message }

  /** Holds the video decoder inside its first frame until [release] opens. */
  private fun holdDecoder(release: CountDownLatch, entered: CountDownLatch, fail: Boolean = false) =
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 1024) { _, _ ->
      entered.countDown()
      release.await(5, TimeUnit.SECONDS)
      if (fail) throw IllegalStateException("codec reclaimed")
    })

  @Test
  fun probeVideoTellsTheShownSize() {
    Device.video(video, width = 640, height = 360, rotation = 270, durationMs = 4_321, frames = 2, audio = false)
    // With rotation 270 the shown size swaps the stored sides, so 640 by 360 is reported as 360 by
    // 640. Duration comes back as a Double and bitrate as null.
    assertEquals(
      mapOf("durationMs" to 4321.0, "width" to 360, "height" to 640, "rotation" to 270, "bitrate" to null, "mimeType" to "video/mp4", "hasAudio" to false),
      host.value("KahfShare", "probeVideo", video),
    )
  }

  @Test
  fun compressVideoWritesAScaledTrimmedMp4() {
    Device.video(video, width = 1920, height = 1080, rotation = 0, durationMs = 10_000, frames = 3, audio = true, ratio = 10)
    @Suppress("UNCHECKED_CAST")
    val out = host.value(
      "KahfShare", "compressVideo", "j", video, mapOf("maxLongSide" to 960, "maxShortSide" to 960, "startMs" to 0, "endMs" to 2_500.0),
    ) as Map<String, Any?>
    val file = File(Uri.parse(out["uri"] as String).path!!)
    assertEquals(outputs, file.parentFile)
    // Three frames of 960 x 540 (one byte in ten kept), and three audio chunks of 4096 bytes.
    assertEquals(3 * (960 * 540 * 3 / 2 / 10) + 3 * (4096 / 10 + 1), file.length().toInt())
    // A 1920 by 1080 source with both sides capped at 960 becomes 960 by 540, and endMs 2500 trims
    // the result to 2500 ms.
    assertEquals(mapOf("bytes" to file.length().toDouble(), "durationMs" to 2500.0, "width" to 960, "height" to 540), out - "uri")
    // Only the 0 and 1 progress endpoints are emitted for this clip.
    assertEquals(listOf(0.0, 1.0), host.events.map { it.second["progress"] })
  }

  @Test
  fun cancelVideoStopsTheJobAndDeletesItsOutput() {
    Device.video(video, width = 64, height = 64, rotation = 0, durationMs = 1_000, frames = 2, audio = false)
    val entered = CountDownLatch(1)
    val release = CountDownLatch(1)
    holdDecoder(release, entered)
    val job = host.callAsync("KahfShare", "compressVideo", "j", video, emptyMap<String, Any?>())
    assertTrue(entered.await(5, TimeUnit.SECONDS))
    // The cancel arrives while the decoder is blocked. Once released, the job rejects with
    // E_VIDEO_CANCELLED and its output file is removed.
    host.value("KahfShare", "cancelVideo", "j")
    release.countDown()
    host.runUntil { job.result != null && outputs.list().isNullOrEmpty() }
    assertEquals("E_VIDEO_CANCELLED", failure(job.result!!).first)
  }

  @Test
  fun aCancelBeforeItsJobIsKept() {
    Device.video(video, width = 64, height = 64, rotation = 0, durationMs = 1_000, frames = 2, audio = false)
    // A cancel for an id with no running job is remembered, so the later compressVideo with that
    // id is rejected at once and leaves no output.
    host.value("KahfShare", "cancelVideo", "early")
    assertEquals("E_VIDEO_CANCELLED", failure(host.call("KahfShare", "compressVideo", "early", video, emptyMap<String, Any?>())).first)
    host.runUntil { outputs.list().isNullOrEmpty() }
  }

  @Test
  fun aFailureAfterBackgroundingSaysSo() {
    Device.video(video, width = 64, height = 64, rotation = 0, durationMs = 1_000, frames = 2, audio = false)
    val entered = CountDownLatch(1)
    val release = CountDownLatch(1)
    holdDecoder(release, entered, fail = true)
    val job = host.callAsync("KahfShare", "compressVideo", "j", video, emptyMap<String, Any?>())
    assertTrue(entered.await(5, TimeUnit.SECONDS))
    // The app goes to the background between entry and the thrown codec failure, so the error
    // message mentions the background. No partial output remains.
    host.background()
    release.countDown()
    host.runUntil { job.result != null }
    val (code, message) = failure(job.result!!)
    assertEquals("E_VIDEO", code)
    assertTrue(message, message!!.contains("after the app went to the background: codec reclaimed"))
    assertEquals(0, outputs.list()?.size ?: 0)
  }

  @Test
  fun anUnreadableVideoFails() {
    val none = File(app.cacheDir, "none.mp4").path
    assertEquals("E_PROBE" to "Could not read that video.", failure(host.call("KahfShare", "probeVideo", none)))
    // A missing file fails probeVideo with E_PROBE, and fails compressVideo with E_VIDEO because
    // no video track is found.
    assertEquals("E_VIDEO" to "The file has no video track.", failure(host.call("KahfShare", "compressVideo", "j", none, emptyMap<String, Any?>())))
  }

  @Test
  fun fitScalesDownToEvenSidesAndNeverUp() {
    // Each case calls fit with width, height, long-side cap and short-side cap. 1920 by 1080
    // becomes 1280 by 720, and a portrait source keeps its orientation. A 1440 square is limited
    // by the short cap of 1080. 1000 by 1773 scales by 0.72 to 1276.56, which becomes the even
    // 1276. 640 by 360 is never enlarged. 639 by 361 fits the caps but is still cut to the even
    // 638 by 360.
    assertEquals(1280 to 720, VideoCompressor.fit(1920, 1080, 1280, 720))
    assertEquals(720 to 1280, VideoCompressor.fit(1080, 1920, 1280, 720))
    assertEquals(1080 to 1080, VideoCompressor.fit(1440, 1440, 1920, 1080))
    assertEquals(720 to 1276, VideoCompressor.fit(1000, 1773, 1280, 720))
    assertEquals(640 to 360, VideoCompressor.fit(640, 360, 1280, 720))
    assertEquals(638 to 360, VideoCompressor.fit(639, 361, 1280, 720))
  }

  @Test
  fun windowKeepsThePartInsideTheVideo() {
    // Each case calls window with duration, start and end. Nulls keep the whole clip, and an end
    // past the duration is clamped to it. A start past the duration leaves nothing to keep, which
    // throws VideoFailure with E_VIDEO_TRIM.
    assertEquals(0L to 5_000L, VideoCompressor.window(5_000, null, null))
    assertEquals(1_000L to 5_000L, VideoCompressor.window(5_000, 1_000, 9_000))
    val empty = runCatching { VideoCompressor.window(5_000, 6_000, null) }.exceptionOrNull() as VideoFailure
    assertEquals("E_VIDEO_TRIM", empty.code)
  }
}
