package online.minolia.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives shares from other apps into a cache inbox and compresses videos the
 * user picks.
 *
 * Shares are written to the inbox on a single serial executor, one batch
 * folder with a manifest per share.
 */
class KahfShareModule : Module() {

  /**
   * One serial thread, so every inbox write, read, prune and delete runs in the order it was
   * queued.
   */
  private val io = Executors.newSingleThreadExecutor()

  private val context: Context
    get() = appContext.reactContext
      ?: throw CodedException("E_NO_CONTEXT", "No React context", null)

  override fun definition() = ModuleDefinition {
    Name("KahfShare")
    Events("onShare", "onVideoProgress")

    OnCreate {
      // Clear video files left behind by an earlier process. io is a
      // one-thread queue, so this runs ahead of any work accepted after it.
      val ctx = appContext.reactContext ?: return@OnCreate
      io.execute { sweepVideoLeftovers(ctx) }
    }

    // Each module instance owns its two threads.
    OnDestroy {
      io.shutdown()
      videoIo.shutdown()
    }

    // Tell running compressions that the app went to the background.
    OnActivityEntersBackground {
      videoJobs.values.forEach { it.compressor.noteBackgrounded() }
    }

    AsyncFunction("probeVideo") { path: String, promise: Promise ->
      val ctx = try { context } catch (e: CodedException) {
        promise.reject(e)
        return@AsyncFunction
      }
      // Probing runs on the video thread, not behind share copies.
      videoIo.execute {
        try {
          promise.resolve(VideoCompressor.probe(ctx, Uri.parse(path)))
        } catch (t: Throwable) {
          // The picked file could not be read or parsed.
          promise.reject(CodedException("E_PROBE", "Could not read that video.", t))
        }
      }
    }

    // Settles once the compression finishes, fails or is cancelled.
    AsyncFunction("compressVideo") {
        jobId: String, source: String, settings: Map<String, Any?>,
        promise: Promise,
      ->
      val ctx = try { context } catch (e: CodedException) {
        promise.reject(e)
        return@AsyncFunction
      }
      val set = VideoCompressor.Settings(
        videoBitrate = intOpt(settings, "videoBitrate", 1_500_000),
        audioBitrate = intOpt(settings, "audioBitrate", 96_000),
        maxLongSide = intOpt(settings, "maxLongSide", 1280),
        maxShortSide = intOpt(settings, "maxShortSide", 720),
        startMs = (settings["startMs"] as? Number)?.toLong(),
        endMs = (settings["endMs"] as? Number)?.toLong(),
      )
      // A random name per job keeps concurrent outputs apart. The startup sweep removes any output
      // older than an hour.
      val out = File(File(ctx.cacheDir, VIDEO_FOLDER), "${UUID.randomUUID()}.mp4")
      val compressor = VideoCompressor(ctx)
      val onDone: (Result<Map<String, Any?>>) -> Unit = { result ->
        videoJobs.remove(jobId)
        result.fold(
          onSuccess = { promise.resolve(it) },
          onFailure = {
            promise.reject(
              it as? CodedException
                ?: CodedException("E_VIDEO", it.message ?: "The video could not be compressed.", it),
            )
          },
        )
      }
      val cancel: () -> Unit = {
        compressor.cancel()
        out.delete()
        onDone(Result.failure(CodedException("E_VIDEO_CANCELLED", "The compression was cancelled.", null)))
      }
      // Registered before start, so a cancel that arrives while start runs finds this job.
      videoJobs[jobId] = VideoJob(compressor, cancel)
      compressor.start(
        Uri.parse(source), out, set,
        { progress: Double -> sendEvent("onVideoProgress", mapOf("id" to jobId, "progress" to progress)) },
        onDone,
      )
      // A cancel that arrived before this job was registered.
      if (cancelledVideoIds.remove(jobId)) {
        videoJobs[jobId]?.cancel?.invoke()
      }
    }

    AsyncFunction("cancelVideo") { jobId: String ->
      // A cancel for a job not yet registered is kept until compressVideo
      // registers it.
      val cancel = videoJobs[jobId]?.cancel
      if (cancel != null) cancel() else cancelledVideoIds.add(jobId)
      Unit
    }

    // Pick up a share that launched this process, after the UI exists.
    AsyncFunction("takeLaunchShare") { promise: Promise ->
      val activity = appContext.currentActivity
      // A missing JS context resolves empty rather than rejecting.
      val ctx = appContext.reactContext
      val intent = activity?.intent
      if (activity == null || ctx == null || intent == null || !activity.isFreshShare(intent)) {
        promise.resolve(null)
        return@AsyncFunction
      }
      // Marked before the copy starts, so the foreground listener does not
      // take the same intent again.
      activity.markTaken(intent)
      io.execute {
        // Any failure while storing resolves null, not a rejection.
        promise.resolve(runCatching { store(ctx, intent) }.getOrNull())
      }
    }

    // Deliver a share whose activity comes back to the foreground.
    OnActivityEntersForeground {
      val activity = appContext.currentActivity ?: return@OnActivityEntersForeground
      val intent = activity.intent ?: return@OnActivityEntersForeground
      if (!activity.isFreshShare(intent)) return@OnActivityEntersForeground
      val ctx = appContext.reactContext ?: return@OnActivityEntersForeground
      activity.markTaken(intent)
      io.execute {
        val batch = runCatching { store(ctx, intent) }.getOrNull() ?: return@execute
        sendEvent("onShare", mapOf("id" to batch))
      }
    }

    // A share delivered to the running activity.
    OnNewIntent { intent ->
      if (!isShareIntent(intent)) return@OnNewIntent
      if (intent.getBooleanExtra(TAKEN, false)) return@OnNewIntent
      // Without an activity the intent itself is still flagged as taken.
      appContext.currentActivity?.markTaken(intent) ?: intent.putExtra(TAKEN, true)
      val ctx = appContext.reactContext ?: return@OnNewIntent
      io.execute {
        val batch = runCatching { store(ctx, intent) }.getOrNull() ?: return@execute
        sendEvent("onShare", mapOf("id" to batch))
      }
    }

    /**
     * Ids of the batches still in the inbox, newest first, so a restart finds
     * shares that were written but never imported.
     */
    AsyncFunction("listBatches") { promise: Promise ->
      val ctx = try { context } catch (e: CodedException) {
          promise.reject(e); return@AsyncFunction }
      io.execute {
        val ids = inbox(ctx).listFiles()
          ?.filter { isBatchId(it.name) && File(it, MANIFEST).isFile }
          ?.sortedByDescending { it.lastModified() }
          ?.map { it.name }
          .orEmpty()
        promise.resolve(ids)
      }
    }

    /** One batch's manifest, read back when a received share is opened. */
    AsyncFunction("readBatch") { id: String, promise: Promise ->
      if (!isBatchId(id)) {
        promise.reject(CodedException("E_SHARE_ID", "That share is not one Kahf made.", null))
        return@AsyncFunction
      }
      val ctx = try { context } catch (e: CodedException) {
          promise.reject(e); return@AsyncFunction }
      io.execute {
        val data = File(inbox(ctx), "$id/$MANIFEST")
        promise.resolve(
          if (!data.isFile) null else try { data.readText() } catch (_: Exception) { null },
        )
      }
    }

    /**
     * Hash a local file off the JS thread. Yields null for a file that has
     * gone, so the caller can ask again instead of failing.
     */
    AsyncFunction("sha256File") { path: String, promise: Promise ->
      val ctx = try { context } catch (e: CodedException) {
        // A missing context is reported with the same code as a read failure.
        promise.reject(CodedException("E_HASH_READ", "Could not read the file.", e))
        return@AsyncFunction
      }
      io.execute {
        try {
          val uri = Uri.parse(path)
          val source = if (uri.scheme == "content") {
            ctx.contentResolver.openInputStream(uri)
          } else {
            // A file URI uses its path part. A bare path has no scheme, and the raw string is used
            // when there is no path part.
            File(uri.path ?: path).takeIf { it.isFile }?.inputStream()
          }
          if (source == null) {
            // A missing file resolves null, not an error.
            promise.resolve(null)
            return@execute
          }
          val digest = MessageDigest.getInstance("SHA-256")
          val buffer = ByteArray(256 * 1024)
          source.use {
            while (true) {
              val read = it.read(buffer)
              if (read <= 0) break
              digest.update(buffer, 0, read)
            }
          }
          // Lowercase hex, 64 characters.
          promise.resolve(digest.digest().joinToString("") { "%02x".format(it) })
        } catch (e: Exception) {
          promise.reject(CodedException("E_HASH_READ", "Could not read the file.", e))
        }
      }
    }

    // Deleting an inbox file that is no longer needed.
    AsyncFunction("discardFile") { path: String, promise: Promise ->
      val ctx = try { context } catch (e: CodedException) {
          // With no context, the call still resolves without deleting anything.
          promise.resolve(null); return@AsyncFunction }
      io.execute {
        // Best effort: a file that will not delete is reclaimed by the prune.
        try {
          val resolved = runCatching { File(path).canonicalPath }.getOrNull()
          val ours = File(ctx.cacheDir, INBOX).canonicalPath
          // Only inside the inbox.
          if (resolved != null && resolved.startsWith("$ours/")) {
            File(resolved).delete()
          }
        } catch (_: Throwable) {}
        promise.resolve(null)
      }
    }

    // Opening a received file in another app. Only content URIs are handed
    // out, with read permission granted to the viewer.
    AsyncFunction("openDocument") { uriString: String, mime: String, promise: Promise ->
      val parsed = Uri.parse(uriString)
      if (parsed.scheme != "content") {
        promise.reject(CodedException("E_DOC_URI", "That file cannot be handed to another app.", null))
        return@AsyncFunction
      }
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(parsed, mime.ifBlank { "*/*" })
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      try {
        // From the running activity when there is one; else in a new task.
        val activity = appContext.currentActivity
        if (activity != null) activity.startActivity(intent)
        else {
          // Starting an activity from a non-activity context needs NEW_TASK.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // The context getter can throw CodedException, which is caught below.
          context.startActivity(intent)
        }
        promise.resolve(null)
      } catch (e: ActivityNotFoundException) {
        promise.reject(CodedException("E_NO_APP", "No app on this phone opens this kind of file.", e))
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (t: Throwable) {
        promise.reject(CodedException("E_DOC_OPEN", t.message ?: "That file could not be opened.", t))
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("deleteBatch") { id: String, promise: Promise ->
      if (!isBatchId(id)) {
        // An id that is not ours resolves quietly here, where readBatch rejects it.
        promise.resolve(null)
        return@AsyncFunction
      }
      val ctx = try { context } catch (e: CodedException) {
          promise.reject(e); return@AsyncFunction }
      io.execute {
        // A partial delete is ignored. prune later removes batches older than 48 hours.
        try { File(inbox(ctx), id).deleteRecursively() } catch (_: Exception) {}
        promise.resolve(null)
      }
    }
  }

  private fun isTaken(intent: Intent) = intent.getBooleanExtra(TAKEN, false)

  // Whether a delivered intent is a share that was not yet handed over. The
  // taken flag on the intent is checked together with the stored record.
  private fun Activity.isFreshShare(intent: Intent): Boolean {
    if (!isShareIntent(intent) || isTaken(intent)) return false
    // An intent relaunched from history is an old share.
    if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false
    return !takenBefore(intent)
  }

  // Identifies a share by what it carried, so the record still answers for a
  // new intent instance with the same content.
  private fun Activity.takenKey(intent: Intent): String {
    val streams = streamsOf(intent).joinToString("\n") { it.toString() }
    val words = wordsOf(intent)
    val wordsPart =
      if (words.text == null && words.subject == null) ""
      else "\ntext:${words.text.orEmpty()}\nsubject:${words.subject.orEmpty()}"
    // Includes the task id, so the same content in another task counts as new.
    val key = "$taskId\n$streams$wordsPart"
    return MessageDigest.getInstance("SHA-256")
      .digest(key.toByteArray())
      .joinToString("") { "%02x".format(it) }
  }

  // Whether this share's key is already in the stored taken list.
  private fun Activity.takenBefore(intent: Intent): Boolean = runCatching {
    val prefs = getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
    // An empty preference splits to [""], which never equals a 64-char hex key.
    prefs.getString(PREF_TAKEN, "").orEmpty().split(',').contains(takenKey(intent))
  }.getOrDefault(false)

  // Flags the intent, records its key, and swaps the activity's intent for a
  // plain launcher intent so it is not handled again.
  private fun Activity.markTaken(intent: Intent) {
    intent.putExtra(TAKEN, true)
    runCatching {
      val prefs = getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
      val seen = prefs.getString(PREF_TAKEN, "").orEmpty().split(',').filter { it.isNotEmpty() }
      val key = takenKey(intent)
      if (key !in seen) {
        // Only the most recent keys are kept.
        val kept = (seen + key).takeLast(TAKEN_KEPT)
        prefs.edit().putString(PREF_TAKEN, kept.joinToString(",")).apply()
      }
    }
    // Only while this intent is still the activity's current one.
    runOnUiThread {
      // The identity check leaves alone a newer intent that replaced this one in the meantime.
      // setPackage keeps the placeholder launcher intent pointed at this app.
      if (this.intent === intent) setIntent(Intent(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER); setPackage(packageName)
      })
    }
  }

  // ---- Share intents --------------------------------------------------------

  private data class Words(val text: String?, val subject: String?)

  companion object {
    private const val INBOX = "share-inbox"
    private const val MANIFEST = "manifest.json"
    private const val TAKEN = "online.minolia.share.TAKEN"
    private const val PREFS = "online.minolia.share"
    private const val PREF_TAKEN = "taken"
    private const val TAKEN_KEPT = 20
    private const val MAX_ITEMS = 10
    // Per-file size limits by kind.
    private const val MAX_IMAGE_BYTES = 100L * 1024 * 1024
    private const val MAX_VIDEO_BYTES = 4L * 1024 * 1024 * 1024
    private const val MAX_FILE_BYTES = 15L * 1024 * 1024
    private const val MAX_TEXT_CHARS = 16_000

    // Batches older than this are pruned before a new one is stored.
    private const val KEEP_MS = 48L * 60L * 60_000L

    // Only the encoder's own files, so housekeeping cannot clear other modules.
    private const val VIDEO_FOLDER = "kahf-video"
    // The image picker's cache folder.
    private const val PICKER_FOLDER = "ImagePicker"
    private val VIDEO_EXTENSIONS = setOf("mov", "mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi")
    private const val VIDEO_OUTPUT_MAX_AGE_MS = 60L * 60L * 1000L
    private const val PICKER_VIDEO_MAX_AGE_MS = 24L * 60L * 60L * 1000L
  }

  /** Accepts only the batch ids this module writes: short, ASCII, no path. */
  private val batchIdPattern = Regex("^[A-Za-z0-9][A-Za-z0-9-]{0,63}$")
  internal fun isBatchId(id: String): Boolean = batchIdPattern.matches(id)

  private fun intOpt(settings: Map<String, Any?>, key: String, fallback: Int): Int =
    (settings[key] as? Number)?.toInt() ?: fallback

  private fun isShareIntent(intent: Intent?): Boolean =
    intent != null &&
      (intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE)

  internal fun inbox(ctx: Context) = File(ctx.cacheDir, INBOX).apply { mkdirs() }

  // ---- Reading a share ------------------------------------------------------
  //
  // Streams are taken from the stream extra first. clipData is read only when
  // there are none and the share is not typed as text.

  private fun streamsOf(intent: Intent): List<Uri> {
    val uris = mutableListOf<Uri>()
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      // API 33 added the typed getter. Older releases only have the deprecated one.
      val got = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
      }
      if (got != null) uris.addAll(got)
    } else {
      val one = if (Build.VERSION.SDK_INT >= 33) {
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      }
      if (one != null) uris.add(one)
    }

    val plainText = intent.type?.lowercase()?.startsWith("text/") == true
    if (uris.isEmpty() && !plainText) {
      val clip = intent.clipData
      if (clip != null) for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add)
    }
    // Duplicate URIs are dropped, so each is copied once.
    return uris.distinct()
  }

  private fun wordsOf(intent: Intent): Words {
    return Words(
      text = extraText(intent, Intent.EXTRA_TEXT) ?: clipText(intent),
      subject = extraText(intent, Intent.EXTRA_SUBJECT),
    )
  }

  // Text may come as a single CharSequence or as a list of them.
  private fun extraText(intent: Intent, key: String): String? = runCatching {
    // A single CharSequence wins over a list. List entries are trimmed, emptied ones dropped,
    // duplicates removed and the rest joined by newlines.
    intent.getCharSequenceExtra(key)?.toString()
      ?: intent.getCharSequenceArrayListExtra(key)
        ?.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
        ?.distinct()?.joinToString("\n")
  }.getOrNull()?.trim()?.take(MAX_TEXT_CHARS)?.takeIf(String::isNotEmpty)

  private fun clipText(intent: Intent): String? {
    val clip = runCatching { intent.clipData }.getOrNull() ?: return null
    for (i in 0 until clip.itemCount) {
      // Only the first non-empty clip text is used.
      clip.getItemAt(i).text?.toString()?.trim()?.takeIf(String::isNotEmpty)
        ?.let { return it.take(MAX_TEXT_CHARS) }
    }
    return null
  }

  // ---- Copying into the inbox -----------------------------------------------

  /** Write a batch and return its id, or null when there was nothing usable. */
  internal fun store(ctx: Context, intent: Intent): String? {
    val sources = streamsOf(intent)
    val words = wordsOf(intent)
    // Nothing usable returns before any prune or folder is created.
    if (sources.isEmpty() && words.text == null && words.subject == null) return null

    prune(ctx)
    val id = UUID.randomUUID().toString()
    val dir = File(inbox(ctx), id).apply { mkdirs() }

    val items = JSONArray()
    // Only the first MAX_ITEMS streams are copied, numbered from 1. For example, 13 streams give
    // items 1–10 and "omitted": 3.
    sources.take(MAX_ITEMS).forEachIndexed { i, uri ->
      items.put(copyOne(ctx, uri, i + 1, dir, intent.type))
    }

    val manifest = JSONObject()
      .put("version", 1)
      .put("createdAt", System.currentTimeMillis())
      .put("omitted", max(0, sources.size - MAX_ITEMS))
      .put("items", items)
      .put("text", words.text ?: JSONObject.NULL)
      .put("url", JSONObject.NULL)
      .put("subject", words.subject ?: JSONObject.NULL)

    // Written last and renamed into place, so a reader never sees a manifest
    // that is still being written.
    val tmp = File(dir, "$MANIFEST.tmp")
    tmp.writeText(manifest.toString())
    // A failed rename deletes the whole batch folder, so no batch is left without a manifest.
    if (!tmp.renameTo(File(dir, MANIFEST))) {
      dir.deleteRecursively()
      return null
    }
    return id
  }

  /**
   * Copy one stream. A skipped stream is reported rather than dropped.
   */
  private fun copyOne(ctx: Context, uri: Uri, n: Int, dir: File, intentMime: String?): JSONObject {
    // Every item carries the same keys. "file", "size" and "skipped" stay null until set.
    val meta = JSONObject().put("file", JSONObject.NULL).put("size", JSONObject.NULL).put("skipped", JSONObject.NULL)
    val resolver = ctx.contentResolver

    // Only content URIs of other apps are copied.
    if (uri.scheme != "content" || isOwnProvider(ctx, uri)) {
      return meta.put("name", "Item $n").put("mime", JSONObject.NULL).put("skipped", "unreadable")
    }

    val (name, declared) = try {
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { c ->
          if (!c.moveToFirst()) return@use null to null
          val nameCol = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeCol = c.getColumnIndex(OpenableColumns.SIZE)
          val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else null
          val size = if (sizeCol >= 0 && !c.isNull(sizeCol)) c.getLong(sizeCol) else null
          name to size
        }
    } catch (_: Throwable) { null to null } ?: (null to null)

    val mime = runCatching { resolver.getType(uri) }.getOrNull()
    // A 1–8 character extension is taken from the display name, lowercased. For example,
    // "Photo.JPEG" gives "jpeg", and "README" gives none.
    val extFromName = name?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() && it.length <= 8 }
    // A generic octet-stream type counts as unknown, so the name's extension or the intent's type
    // can decide instead.
    val resolved = mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
      ?: extFromName?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
      // The intent's type only when it is not a wildcard.
      ?: intentMime?.takeIf { !it.contains('*') }
    // Falls back to the name's own extension, then to "bin".
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolved)
      ?: extFromName ?: "bin"

    // For example, "a/b" with ext "pdf" becomes "a_b.pdf", and "notes.txt" is kept as it is.
    val fileName = (name ?: "Item $n").replace('/', '_').let { base ->
      if (base.substringAfterLast('.', "").isEmpty()) "$base.$ext" else base
    }
    meta.put("name", fileName).put("mime", resolved ?: JSONObject.NULL)

    // Image 100 MiB, video 4 GiB, anything else 15 MiB, chosen by the resolved MIME type.
    val limit = when {
      resolved?.startsWith("image/") == true -> MAX_IMAGE_BYTES
      resolved?.startsWith("video/") == true -> MAX_VIDEO_BYTES
      else -> MAX_FILE_BYTES
    }
    if (declared != null) meta.put("size", declared)
    if (declared != null && declared > limit) return meta.put("skipped", "too_large")

    // The on-disk name is always item-n.ext. The sender's display name goes only into the
    // manifest.
    val out = File(dir, "item-$n.$ext")
    val input = try {
      resolver.openInputStream(uri)
    } catch (_: Throwable) {
      // Nothing has been created yet, so this delete has nothing to remove.
      out.delete()
      return meta.put("skipped", "unreadable")
    }
    if (input == null) return meta.put("skipped", "unreadable")

    // The declared size is not trusted; the limit is enforced again while
    // reading.
    var written = 0L
    var blocked = false
    try {
      input.use { source ->
        out.outputStream().use { sink ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val read = source.read(buf)
            if (read < 0) break
            written += read
            // The chunk that crosses the limit is counted but never written. The reported size can
            // therefore exceed the limit by up to one 64 KiB read.
            if (written > limit) {
              blocked = true
              break
            }
            sink.write(buf, 0, read)
          }
        }
      }
    } catch (_: Throwable) {
      out.delete()
      return meta.put("skipped", "unreadable")
    }
    if (blocked) {
      out.delete()
      return meta.put("size", written).put("skipped", "too_large")
    }
    return meta.put("file", out.name).put("size", written)
  }

  /** Whether the URI belongs to a provider of this app; no authority counts as ours. */
  private fun isOwnProvider(ctx: Context, uri: Uri): Boolean {
    // No authority counts as ours.
    val authority = uri.authority ?: return true
    return try {
      @Suppress("DEPRECATION")
      val info = if (Build.VERSION.SDK_INT >= 33) {
        ctx.packageManager.resolveContentProvider(
          authority,
          PackageManager.ComponentInfoFlags.of(0),
        )
      } else {
        ctx.packageManager.resolveContentProvider(authority, 0)
      }
      info?.packageName == ctx.packageName
    } catch (_: Throwable) {
      // A lookup that fails counts as another app's provider.
      false
    }
  }

  private fun prune(ctx: Context) {
    // 48 hours before now, judged by the batch folder's own modification time.
    val cutoff = System.currentTimeMillis() - KEEP_MS
    inbox(ctx).listFiles()?.forEach { dir ->
      if (dir.lastModified() < cutoff) dir.deleteRecursively()
    }
  }

  // Removes old compression outputs and old picked video copies, by age alone.
  internal fun sweepVideoLeftovers(ctx: Context) {
    val now = System.currentTimeMillis()
    runCatching {
      val outputs = File(ctx.cacheDir, VIDEO_FOLDER)
      outputs.listFiles()?.forEach { f ->
        if (f.isFile && f.lastModified() < now - VIDEO_OUTPUT_MAX_AGE_MS) f.delete()
      }
      val picked = File(ctx.cacheDir, PICKER_FOLDER)
      picked.listFiles()?.forEach { f ->
        if (!f.isFile) return@forEach
        val ext = f.extension.lowercase()
        // Picker copies with a video extension older than 24 hours. Other picked files are left
        // alone.
        if (ext in VIDEO_EXTENSIONS && f.lastModified() < now - PICKER_VIDEO_MAX_AGE_MS) f.delete()
      }
    }
  }

  // ---- Video compression ----------------------------------------------------

  // A separate thread, so video work does not queue behind shares.
  private val videoIo = Executors.newSingleThreadExecutor()

  // Each job owns its own compressor, so cancelling one never reaches another.
  internal val videoJobs = ConcurrentHashMap<String, VideoJob>()

  internal class VideoJob(val compressor: VideoCompressor, val cancel: () -> Unit)

  // Cancels that arrive before their id is registered.
  private val cancelledVideoIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
}
