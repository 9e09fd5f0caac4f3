/*
 * Probes a video URI through VideoCompressor and resolves with the probe result as a map. A
 * VideoFailure rejects with its own code and message. Any other error rejects with E_VIDEO_READ.
 */
package online.minolia.share

import android.content.Context
import android.net.Uri

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class ProbeVideoTask(
  private val promise: Promise,
  private val ctx: Context,
  private val uri: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(VideoCompressor.probe(ctx, Uri.parse(uri)).toMap())
    } catch (e: VideoFailure) {
      promise.reject(CodedException(e.code, e.message, e))
    } catch (t: Throwable) {
      promise.reject(CodedException("E_VIDEO_READ", "Kahf couldn't read that video.", t))
    }
  }
}
