/*
 * Tests the KahfShare module, which copies incoming shares into per-batch directories under
 * cache/share-inbox and describes each batch in a JSON manifest. The module also offers listing,
 * reading, deleting, hashing, discarding and opening. Shared content comes from a fake sender
 * registered through Device.sender. A share can arrive as the launch intent, as an intent set
 * while the app is in the background and picked up on foreground, or through newIntent. Each
 * stored batch is announced once by an onShare event carrying its id. Other tests cover the
 * startup sweep of old video files and the refusal of ids and paths outside the inbox.
 */
package online.minolia.share

import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import online.minolia.example.Device
import online.minolia.example.ExpoHost
import online.minolia.example.SharedFile
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KahfShareModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val files = Device.sender(
    mapOf(
      "a" to SharedFile("Photo.JPEG", "image/jpeg", byteArrayOf(1, 2, 3)),
      "b" to SharedFile("a/b", "application/pdf", ByteArray(10)),
      "big" to SharedFile("huge.zip", "application/zip", ByteArray(4), declaredSize = 16L shl 20),
      "gone" to SharedFile("README", null, null),
    ),
  )

  private fun share(vararg uris: Uri?) =
    Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))

  /**
   * readBatch returns the manifest as a JSON string, or null once the batch is gone.
   */
  private fun manifest(host: ExpoHost, id: Any?) = JSONObject(host.value("KahfShare", "readBatch", id) as String)

  private fun code(result: Result<Any?>) = (result.exceptionOrNull() as CodedException).code

  @Test
  fun startupSweepsOldVideoLeftovers() {
    val old = System.currentTimeMillis() - 25 * 3_600_000L
    val made = listOf("kahf-video/a.mp4" to old, "kahf-video/b.mp4" to 0L, "ImagePicker/c.MOV" to old, "ImagePicker/d.png" to old)
      .map { (name, time) -> File(app.cacheDir, name).apply { parentFile!!.mkdirs(); writeText(name); if (time > 0) setLastModified(time) } }
    val host = ExpoHost()
    host.value("KahfShare", "listBatches")
    // Calling any module function makes the module start up and sweep. The 25-hour-old .mp4 and
    // .MOV files are deleted. The fresh .mp4 and the old .png are kept.
    assertEquals(listOf(false, true, false, true), made.map { it.exists() })
  }

  @Test
  fun takeLaunchShareStoresTheLaunchIntentOnce() {
    val host = ExpoHost(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, files["a"]))
    val id = host.value("KahfShare", "takeLaunchShare")
    assertEquals("Photo.JPEG", manifest(host, id).getJSONArray("items").getJSONObject(0).getString("name"))
    // The launch share can be taken only once. A second call returns null, and a later background
    // and foreground cycle neither restores it nor emits onShare.
    assertNull(host.value("KahfShare", "takeLaunchShare"))
    host.background()
    host.foreground()
    host.value("KahfShare", "listBatches")
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun sharesOnForegroundAndNewIntentAreSentOnce() {
    val host = ExpoHost()
    host.background()
    host.activity.intent = share(files["a"])
    host.foreground()
    val first = host.awaitEvents("onShare", 1).single()["id"]
    assertEquals("Photo.JPEG", manifest(host, first).getJSONArray("items").getJSONObject(0).getString("name"))
    host.background()
    // An identical share set again before foregrounding gives no new event. The two identical text
    // intents give one event between them, so there are two events in all.
    host.activity.intent = share(files["a"])
    host.foreground()
    val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " hello ")
    host.newIntent(text)
    host.newIntent(text)
    val second = host.awaitEvents("onShare", 2)[1]["id"]
    // Shared text is trimmed before it is stored.
    assertEquals("hello", manifest(host, second).getString("text"))
    host.value("KahfShare", "listBatches")
    assertEquals(2, host.events.size)
  }

  @Test
  fun aShareThatCannotBeStoredLeavesTheAppRunning() {
    // A plain file named share-inbox takes the place of the inbox directory, so every store fails.
    // The test collects uncaught exceptions to show the failure is contained and that no batch or
    // event appears.
    File(app.cacheDir, "share-inbox").writeText("full")
    val host = ExpoHost()
    val crashes = mutableListOf<Throwable>()
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
      host.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"))
      host.background()
      host.activity.intent = share(files["a"])
      host.foreground()
      assertEquals(emptyList<Any?>(), host.value("KahfShare", "listBatches"))
      // The sleep gives background work time to throw before the previous handler is put back.
      Thread.sleep(200)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(handler)
    }
    assertEquals(emptyList<Throwable>(), crashes)
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun batchesAreListedReadAndDeleted() {
    val host = ExpoHost()
    host.newIntent(share(files["a"]))
    host.newIntent(share(files["b"]))
    val (first, second) = host.awaitEvents("onShare", 2).map { it["id"] }
    // Batches are listed newest first. Backdating the first by a minute keeps the expected order
    // from depending on timing.
    File(app.cacheDir, "share-inbox/$first").setLastModified(System.currentTimeMillis() - 60_000)
    assertEquals(listOf(second, first), host.value("KahfShare", "listBatches"))
    assertEquals(1, manifest(host, first).getInt("version"))
    assertNull(host.value("KahfShare", "deleteBatch", first))
    assertEquals(listOf(second), host.value("KahfShare", "listBatches"))
    assertNull(host.value("KahfShare", "readBatch", first))
  }

  @Test
  fun idsThatAreNotOursAreRefused() {
    val host = ExpoHost()
    File(app.cacheDir, "share-inbox/x/y").apply { mkdirs() }
    // Ids containing separators or parent references are refused with E_SHARE_ID even when the
    // target directory exists. deleteBatch ignores such an id without error and leaves the
    // directory in place.
    assertEquals("E_SHARE_ID", code(host.call("KahfShare", "readBatch", "../share-inbox")))
    assertEquals("E_SHARE_ID", code(host.call("KahfShare", "readBatch", "x/y")))
    assertNull(host.value("KahfShare", "deleteBatch", ".."))
    assertTrue(File(app.cacheDir, "share-inbox/x/y").exists())
  }

  @Test
  fun manifestNumbersItemsAndTellsWhatWasSkipped() {
    val host = ExpoHost()
    // Twelve URIs: the four sender entries, then "http" and seven extras, which are not registered
    // and so fall back to made-up content URIs.
    val twelve = listOf("a", "b", "big", "gone", "http") + List(7) { "extra$it" }
    host.newIntent(share(*twelve.map { files[it] ?: Uri.parse("content://com.example.sender.files/$it") }.toTypedArray()))
    host.newIntent(share(Uri.parse("http://example.org/x.png")))
    val (big, web) = host.awaitEvents("onShare", 2).map { manifest(host, it["id"]) }
    // Only the first ten of the twelve URIs become items; the other two are counted in omitted.
    assertEquals(2, big.getInt("omitted"))
    val items = big.getJSONArray("items")
    assertEquals(10, items.length())
    val photo = items.getJSONObject(0)
    // The copy is stored under a numbered file name, item-1.jpg, while the manifest keeps the
    // original display name, the type and the 3 bytes copied.
    assertEquals(listOf("Photo.JPEG", "item-1.jpg", "image/jpeg", 3), listOf(photo["name"], photo["file"], photo["mime"], photo["size"]))
    assertArrayEquals(byteArrayOf(1, 2, 3), File(app.cacheDir, "share-inbox/${host.events[0].second["id"]}/item-1.jpg").readBytes())
    // The slash becomes an underscore, and the name gains an extension matching its type.
    assertEquals("a_b.pdf", items.getJSONObject(1)["name"])
    assertEquals(listOf("too_large", 16L shl 20), items.getJSONObject(2).let { listOf(it["skipped"], (it["size"] as Number).toLong()) })
    assertEquals(listOf("unreadable", "README.bin"), items.getJSONObject(3).let { listOf(it["skipped"], it["name"]) })
    // A link with the http scheme is not read. Its item gets the fallback name "Item 1" and is
    // marked unreadable.
    assertEquals(listOf("Item 1", "unreadable"), web.getJSONArray("items").getJSONObject(0).let { listOf(it["name"], it["skipped"]) })
  }

  @Test
  fun filesAreHashedAndDiscardedOnlyInsideTheInbox() {
    val host = ExpoHost()
    host.newIntent(share(files["a"]))
    val item = File(app.cacheDir, "share-inbox/${host.awaitEvents("onShare", 1).single()["id"]}/item-1.jpg")
    val digest = "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81"
    // The same digest must come back whether the file is named by a plain path, by a file URI or
    // by the sender's content URI. A missing file gives null.
    assertEquals(digest, host.value("KahfShare", "sha256File", item.path))
    assertEquals(digest, host.value("KahfShare", "sha256File", Uri.fromFile(item).toString()))
    assertEquals(digest, host.value("KahfShare", "sha256File", files["a"].toString()))
    assertNull(host.value("KahfShare", "sha256File", File(app.cacheDir, "none").path))
    val outside = File(app.cacheDir, "share-inbox-old/keep").apply { parentFile!!.mkdirs(); writeText("x") }
    // This path climbs out of the inbox through .. and is ignored, while the path inside the inbox
    // is deleted.
    host.value("KahfShare", "discardFile", "${item.parent}/../../share-inbox-old/keep")
    host.value("KahfShare", "discardFile", item.path)
    assertTrue(outside.exists())
    assertFalse(item.exists())
  }

  @Test
  fun documentsOpenInAViewerWithReadPermission() {
    val host = ExpoHost()
    Device.viewer(files["b"]!!, "application/pdf")
    assertNull(host.value("KahfShare", "openDocument", files["b"].toString(), "application/pdf"))
    val started = shadowOf(host.activity).nextStartedActivity
    assertNotNull(started)
    // The viewer intent must carry FLAG_GRANT_READ_URI_PERMISSION. A type with no registered
    // viewer gives E_NO_APP, and a file URI is refused with E_DOC_URI.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals("E_NO_APP", code(host.call("KahfShare", "openDocument", files["a"].toString(), "image/jpeg")))
    assertEquals("E_DOC_URI", code(host.call("KahfShare", "openDocument", "file:///sdcard/a.pdf", "application/pdf")))
  }
}
