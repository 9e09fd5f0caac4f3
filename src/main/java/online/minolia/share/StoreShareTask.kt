/*
 * Stores an intent's shared content through the module and resolves with whatever store returns. A
 * failure rejects with E_SHARE and the error's own message. The fixed text is used only when that
 * message is null.
 */
package online.minolia.share

import android.content.Context
import android.content.Intent

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class StoreShareTask(
  private val promise: Promise,
  private val module: KahfShareModule,
  private val ctx: Context,
  private val intent: Intent,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.store(ctx, intent))
    } catch (t: Throwable) {
      promise.reject(CodedException("E_SHARE", t.message ?: "The share could not be read.", t))
    }
  }
}
