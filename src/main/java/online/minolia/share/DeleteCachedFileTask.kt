/*
 * Deletes a file named by a file URI, but only a regular file that resolves inside the app cache
 * directory. Other schemes, null paths and folders are left alone. The promise resolves with null
 * in every case, even after a parse or I/O error.
 */
package online.minolia.share

import android.content.Context
import android.net.Uri

import expo.modules.kotlin.Promise

import java.io.File

internal class DeleteCachedFileTask(
  private val uri: String,
  private val ctx: Context,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      val parsed = Uri.parse(uri)
      val path = parsed.path
      if (parsed.scheme == "file" && path != null) {
        // Canonical paths resolve ".." segments and symlinks, so a path like cache/../other lands
        // outside the root and is skipped.
        val file = File(path).canonicalFile
        val root = ctx.cacheDir.canonicalFile
        // Only files inside the app's cache directory may be deleted.
        if (file.isFile && file.path.startsWith(root.path + File.separator)) {
          file.delete()
        }
      }
    } catch (t: Throwable) {
      // best-effort
    }
    // Reached after a caught failure too, so callers never see a rejection here.
    promise.resolve(null)
  }
}
