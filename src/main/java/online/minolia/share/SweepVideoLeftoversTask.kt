/*
 * Runs the module's sweepVideoLeftovers for a context as a Runnable, reporting no result.
 */
package online.minolia.share

import android.content.Context

internal class SweepVideoLeftoversTask(
  private val module: KahfShareModule,
  private val ctx: Context,
) : Runnable {
  override fun run() {
    module.sweepVideoLeftovers(ctx)
  }
}
