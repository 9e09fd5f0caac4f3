/*
 * Stores an intent's shared content through the module. When that returns a non-null batch id, it
 * emits an onShare event carrying it. Exceptions and null ids end the task with no event.
 */
package online.minolia.share

import android.content.Context
import android.content.Intent

internal class StoreAndNotifyTask(
  private val module: KahfShareModule,
  private val ctx: Context,
  private val intent: Intent,
) : Runnable {
  override fun run() {
    val batchId = runCatching { module.store(ctx, intent) }.getOrNull() ?: return
    module.sendEvent("onShare", mapOf("batchId" to batchId))
  }
}
