/*
 * Computes the SHA-256 digest of the content at a URI. The content resolver's stream is read in 1
 * MiB chunks, and the result is resolved as lowercase hex. Any failure rejects with E_HASH_READ,
 * including a null stream or an unparsable URI.
 */
package online.minolia.share

import android.content.Context
import android.net.Uri

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

import java.security.MessageDigest

internal class HashFileTask(
  private val ctx: Context,
  private val uri: String,
  private val promise: Promise,
) : Runnable {
  override fun run() {
    try {
      val digest = MessageDigest.getInstance("SHA-256")
      val input = ctx.contentResolver.openInputStream(Uri.parse(uri)) ?: error("No stream for $uri")
      input.use { stream ->
        val buf = ByteArray(1024 * 1024)
        while (true) {
          val read = stream.read(buf)
          // read returns -1 at the end of the stream, which ends the loop.
          if (read <= 0) break
          digest.update(buf, 0, read)
        }
      }
      // The 32-byte digest becomes 64 hex characters, two per byte.
      val hex = digest.digest().joinToString("", transform = HexByteFormatter)
      promise.resolve(hex)
    } catch (t: Throwable) {
      promise.reject(CodedException("E_HASH_READ", "Could not read the file.", t))
    }
  }
}
