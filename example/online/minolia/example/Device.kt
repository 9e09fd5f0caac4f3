package online.minolia.example

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.Face
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.shadows.util.DataSource

/** A file that another app shares: no bytes means it cannot be opened. */
class SharedFile(val name: String?, val mime: String?, val bytes: ByteArray?, val declaredSize: Long? = bytes?.size?.toLong())

/** Another app's content provider, serving the files that [Device.sender] registers. */
class SenderProvider : ContentProvider() {
  override fun onCreate() = true

  private fun file(uri: Uri) = files[uri.lastPathSegment] ?: throw FileNotFoundException("$uri")

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
    val file = file(uri)
    return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.declaredSize)) }
  }

  override fun getType(uri: Uri) = files[uri.lastPathSegment]?.mime

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val bytes = file(uri).bytes ?: throw FileNotFoundException("$uri cannot be read")
    val copy = File(context!!.filesDir, "sender-${uri.lastPathSegment}").apply { writeBytes(bytes) }
    return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

  companion object {
    val files = mutableMapOf<String, SharedFile>()
  }
}

/**
 * The device's and other apps' part, through Robolectric's shadows: a sharing app's provider, a
 * video with its tracks and codecs, a front camera with face detection, a document viewer.
 */
object Device {
  private const val SENDER = "com.example.sender.files"

  /** Serves [files] from another app; returns each one's content URI. */
  fun sender(files: Map<String, SharedFile>): Map<String, Uri> {
    SenderProvider.files.clear()
    SenderProvider.files += files
    val info = ProviderInfo().apply {
      authority = SENDER
      packageName = "com.example.sender"
      name = SenderProvider::class.java.name
    }
    Robolectric.buildContentProvider(SenderProvider::class.java).create(info)
    return files.mapValues { Uri.parse("content://$SENDER/${it.key}") }
  }

  /** Whether an app that views [mime] files is installed. */
  fun viewer(uri: Uri, mime: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).checkActivities(true)
    val info = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.example.viewer"; name = "ViewerActivity" }
    }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime), info)
  }

  /**
   * A video at [path]: its metadata, a video track of [frames] samples (an audio track beside it
   * when [audio]), and codecs for both: a decoder that gives a YUV 4:2:0 frame for each sample, an
   * encoder that keeps one byte in [ratio].
   */
  fun video(path: String, width: Int, height: Int, rotation: Int, durationMs: Long, frames: Int, audio: Boolean, ratio: Int = 50) {
    val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path))
    val metadata = mapOf(
      MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes",
      MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to if (audio) "yes" else null,
      MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$height",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "$rotation",
      MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
      MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
    )
    metadata.forEach { (key, value) -> if (value != null) ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
    val sample = 1024
    ShadowMediaExtractor.addTrack(
      source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), ByteArray(frames * sample) { it.toByte() },
    )
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(sample, width * height * 3 / 2, ::frame))
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(width * height * 3 / 2, width * height) { input, output -> keep(input, output, ratio) })
    if (audio) {
      ShadowMediaExtractor.addTrack(
        source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2), ByteArray(frames * sample) { 7 },
      )
      ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(sample, sample * 4) { input, output ->
        while (input.hasRemaining()) input.get().let { b -> repeat(4) { output.put(b) } }
      })
      ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(sample * 4, sample * 4) { input, output -> keep(input, output, ratio) })
    }
  }

  /** A decoded frame: its luma is the sample's first byte, its chroma grey. */
  private fun frame(input: ByteBuffer, output: ByteBuffer) {
    if (!input.hasRemaining()) return
    val luma = input.get()
    input.position(input.limit())
    val lumaSize = output.capacity() * 2 / 3
    while (output.position() < lumaSize) output.put(luma)
    while (output.hasRemaining()) output.put(128.toByte())
  }

  private fun keep(input: ByteBuffer, output: ByteBuffer, ratio: Int) {
    var i = 0
    while (input.hasRemaining()) {
      val b = input.get()
      if (i++ % ratio == 0) output.put(b)
    }
  }

  /** A front camera, that detects faces unless told otherwise. */
  fun frontCamera(context: Context, activeArray: Rect = Rect(0, 0, 4000, 3000), detects: Boolean = true) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
      set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT)
      set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray)
      set(
        CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES,
        intArrayOf(CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF) +
          if (detects) intArrayOf(CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL) else intArrayOf(),
      )
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("1", characteristics)
  }

  /** A capture result whose face statistics hold [faces]. */
  fun faces(vararg faces: Face): TotalCaptureResult =
    TotalCaptureResultBuilder.newBuilder().set(CaptureResult.STATISTICS_FACES, arrayOf(*faces)).build()

  /** The user's tap that grants the camera. */
  fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
}
