/*
 * Holds a compressor, its output file and a completion callback, and calls the compressor's cancel
 * with those two when invoked.
 */
package online.minolia.share

import java.io.File

internal class CancelVideoJob(
  private val job: VideoCompressor,
  private val output: File,
  private val onDone: (Result<VideoCompressor.Output>) -> Unit,
) : () -> Unit {
  override fun invoke() {
    job.cancel(output, onDone)
  }
}
