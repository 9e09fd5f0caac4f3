/*
 * Resolves with one map for each inbox subfolder whose name the module accepts as a batch id. Each
 * map gives the folder name as id, its last-modified time in epoch milliseconds as a Double, and
 * whether manifest.json exists yet.
 */
package online.minolia.share

import android.content.Context

import expo.modules.kotlin.Promise

import java.io.File

internal class ListSharesTask(
  private val module: KahfShareModule,
  private val ctx: Context,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    val shares =
      module
        .inbox(ctx)
        .listFiles()
        .orEmpty()
        .filter { it.isDirectory && module.isBatchId(it.name) }
        .map {
          mapOf(
            "id" to it.name,
            "createdAt" to it.lastModified().toDouble(),
            "complete" to File(it, "manifest.json").exists(),
          )
        }
    promise.resolve(shares)
  }
}
