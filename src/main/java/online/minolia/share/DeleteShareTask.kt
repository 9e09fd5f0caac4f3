/*
 * Deletes the share folder named by id, with all its contents, from the module's inbox, then
 * resolves with null.
 */
package online.minolia.share

import android.content.Context

import expo.modules.kotlin.Promise

import java.io.File

internal class DeleteShareTask(
  private val module: KahfShareModule,
  private val ctx: Context,
  private val id: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    // The Boolean result is ignored, so a missing or partly deleted folder still resolves.
    File(module.inbox(ctx), id).deleteRecursively()
    promise.resolve(null)
  }
}
