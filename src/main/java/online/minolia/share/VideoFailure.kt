/*
 * An exception that carries a string code, passing its message and optional cause to Exception.
 */
package online.minolia.share

class VideoFailure(
    val code: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
