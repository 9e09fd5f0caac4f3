/*
 * Completion callback for a video compression job. It drops the job from the module's videoJobs by
 * id, then settles the promise from the Result. On success it resolves with the output file URI,
 * the byte count and duration as Doubles, and the width and height.
 */
package online.minolia.share

import android.net.Uri

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class VideoJobDoneHandler(
  private val module: KahfShareModule,
  private val id: String,
  private val promise: Promise,
) : (Result<VideoCompressor.Output>) -> Unit {
  override fun invoke(result: Result<VideoCompressor.Output>) {
    // Removed before settling the promise, on success and failure alike, so the entry does not
    // outlive the job.
    module.videoJobs.remove(id)
    result.fold(
      onSuccess = { out ->
        promise.resolve(
          mapOf(
            "uri" to Uri.fromFile(out.file).toString(),
            "bytes" to out.bytes.toDouble(),
            "durationMs" to out.durationMs.toDouble(),
            "width" to out.width,
            "height" to out.height,
          ),
        )
      },
      onFailure = { e ->
        val code = (e as? VideoFailure)?.code ?: "E_VIDEO_COMPRESS"
        promise.reject(
          CodedException(code, e.message ?: "Kahf couldn't make that video smaller.", e),
        )
      },
    )
  }
}
