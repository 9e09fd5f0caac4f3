/*
 * Emits an onVideoProgress event, tagged with the job id, for each progress value it receives.
 */
package online.minolia.share

internal class VideoProgressListener(
  private val module: KahfShareModule,
  private val id: String,
) : (Double) -> Unit {
  override fun invoke(p: Double) {
    module.sendEvent("onVideoProgress", mapOf("id" to id, "progress" to p))
  }
}
