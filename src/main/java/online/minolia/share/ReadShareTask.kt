/*
 * Loads one share folder from the inbox by id. It rejects with E_SHARE_GONE when manifest.json is
 * absent. Otherwise it resolves with the manifest text and a file URI for the folder, and a read
 * error rejects with E_SHARE_READ.
 */
package online.minolia.share

import android.content.Context
import android.net.Uri

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

import java.io.File

internal class ReadShareTask(
  private val module: KahfShareModule,
  private val ctx: Context,
  private val id: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val dir = File(module.inbox(ctx), id)
    val manifest = File(dir, "manifest.json")
    // This matches the "complete" flag in share listings: a folder without a manifest cannot be
    // read.
    if (!manifest.exists()) {
      promise.reject(CodedException("E_SHARE_GONE", "That share is no longer here.", null))
      return
    }
    try {
      promise.resolve(
        mapOf(
          "manifest" to manifest.readText(),
          "baseUri" to Uri.fromFile(dir).toString().trimEnd('/') + "/",
        ),
      )
    } catch (t: Throwable) {
      promise.reject(CodedException("E_SHARE_READ", "Kahf could not read that share.", t))
    }
  }
}
