package online.minolia.callservice

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS bridge that starts and stops the call foreground service ([KahfCallService]).
 */
class KahfCallServiceModule : Module() {

  /**
   * Every start and stop body runs on the main looper, so the generation counter and flags below
   * are only touched from one thread and need no locking.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  private fun getContext(): Context {
    return appContext.reactContext
      ?: throw CodedException("E_NO_CONTEXT", "No React context", null)
  }

  /**
   * Incremented by every start() request. Only the latest request may clear
   * [starting] and carry out a deferred stop when it settles.
   */
  private var startGeneration = 0

  /** True from a start() request until the latest request settles. */
  private var starting = false

  /** A stop() arrived while [starting]; stop once the pending start settles. */
  private var stopWhenStarted = false

  override fun definition() = ModuleDefinition {
    Name("KahfCallService")

    /**
     * Start the foreground service and settle once the service reports back
     * through [KahfCallService.onStarted].
     *
     * Rejects past a 4 s watchdog or on a synchronous start failure.
     */
    AsyncFunction("start") { label: String, promise: Promise ->
      mainHandler.post {
        val context = try { getContext() } catch (e: CodedException) {
          promise.reject(e)
          return@post
        }

        // Each request has its own single-settle token.
        var settled = false
        startGeneration += 1
        val generation = startGeneration
        val settle: (String?) -> Unit = { err ->
          if (!settled) {
            settled = true
            if (err == null) promise.resolve(null)
            else promise.reject(CodedException("E_FGS", err, null))
            // If no newer request superseded this one, clear [starting] and
            // perform any stop() that was deferred while starting.
            if (generation == startGeneration) {
              starting = false
              if (stopWhenStarted) {
                stopWhenStarted = false
                try {
                  context.stopService(KahfCallService.intent(context, ""))
                } catch (_: RuntimeException) {
                }
              }
            }
          }
        }
        // A newer start replaces this callback, so an older request can then settle only through
        // its own watchdog.
        KahfCallService.onStarted = settle

        starting = true
        // A new start drops any stop deferred by an earlier pending start.
        stopWhenStarted = false
        try {
          val intent = KahfCallService.intent(context, label)
          // From API 26 (O), startForegroundService is the call for starting a foreground service.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
          } else {
            context.startService(intent)
          }
        } catch (e: RuntimeException) {
          // Synchronous start failures land here.
          KahfCallService.onStarted = null
          // For example "SecurityException: <message>", or the fallback text when the exception
          // has no message.
          settle("${e.javaClass.simpleName}: ${e.message ?: "the service could not be started"}")
          return@post
        }

        // The watchdog does nothing if the request already settled; otherwise it rejects after
        // 4000 ms.
        mainHandler.postDelayed({
          if (!settled) {
            // A newer start's callback stays in place.
            if (KahfCallService.onStarted === settle) KahfCallService.onStarted = null
            settle("no answer from the service in 4 s")
          }
        }, 4000)
      }
    }

    /**
     * Stop the service and remove its notification. If start() is still
     * pending, the actual service stop is deferred until that start settles.
     */
    AsyncFunction("stop") { promise: Promise ->
      mainHandler.post {
        if (starting) {
          // The pending start performs the stop once it settles.
          stopWhenStarted = true
          // Resolves before the service has actually stopped.
          promise.resolve(null)
          return@post
        }

        try {
          KahfCallService.onStarted = null
          getContext().stopService(KahfCallService.intent(getContext(), ""))
          promise.resolve(null)
        } catch (e: Throwable) {
          promise.reject(CodedException("E_FGS", e.message ?: "The call service could not be stopped.", e))
        }
      }
    }
  }
}
