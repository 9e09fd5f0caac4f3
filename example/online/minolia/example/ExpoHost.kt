package online.minolia.example

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import online.minolia.callservice.KahfCallServiceModule
import online.minolia.facetracker.KahfFaceTrackerModule
import online.minolia.share.KahfShareModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays Expo's part for the three modules on a Robolectric activity: creates them as Expo's
 * registry would, hands them Android's events, calls their functions by name with the JavaScript
 * side's arguments, and prints each settled promise and each event. It also plays the system's
 * part for a started service, which Robolectric only records.
 */
class ExpoHost(launch: Intent = Intent(Intent.ACTION_MAIN), context: Context? = null) {
  val app = RuntimeEnvironment.getApplication()
  val controller = Robolectric.buildActivity(HostActivity::class.java, launch).setup()
  val activity: HostActivity get() = controller.get()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val appContext = AppContext(context ?: app) { name, body ->
    events += name to body
    println("  event $name $body")
  }.also { it.currentActivity = activity }

  /** Whether started services are created and stopped ones destroyed, as the system does. */
  var runsServices = true
  private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()

  private val modules: Map<String, ModuleDefinitionData> =
    listOf(KahfShareModule(), KahfCallServiceModule(), KahfFaceTrackerModule()).associate { module ->
      module.appContext = appContext
      module.definition().let { it.name to it }
    }

  init {
    modules.values.forEach { it.onCreate?.invoke() }
  }

  class HostPromise : Promise {
    @Volatile var result: Result<Any?>? = null

    override fun resolve(value: Any?) {
      result = Result.success(value)
    }

    override fun reject(exception: CodedException) {
      result = Result.failure(exception)
    }
  }

  /** Calls a function as JavaScript does and leaves its promise pending. */
  fun callAsync(module: String, function: String, vararg args: Any?) = HostPromise().also {
    modules.getValue(module).functions.getValue(function).call(args.toList(), it)
  }

  /** Calls a function as JavaScript does, waits for its promise and prints how it settled. */
  fun call(module: String, function: String, vararg args: Any?): Result<Any?> {
    val promise = callAsync(module, function, *args)
    runUntil { promise.result != null }
    val result = promise.result!!
    val shown = result.fold({ "$it" }, { "rejected ${(it as CodedException).code}: ${it.message}" })
    println("$module.$function(${args.joinToString()}) -> $shown")
    return result
  }

  fun value(module: String, function: String, vararg args: Any?): Any? = call(module, function, *args).getOrThrow()

  /** Runs the main looper (and the services) until [done], for at most ten seconds. */
  fun runUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (runsServices) runServices()
      if (done()) return
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(2)
    }
  }

  fun awaitEvents(name: String, count: Int): List<Map<String, Any?>> {
    runUntil { events.count { it.first == name } >= count }
    return events.filter { it.first == name }.map { it.second }
  }

  fun newIntent(intent: Intent) = modules.values.forEach { it.onNewIntent?.invoke(intent) }

  fun background() {
    controller.pause().stop()
    modules.values.forEach { it.onActivityEntersBackground?.invoke() }
  }

  fun foreground() {
    controller.restart().resume()
    modules.values.forEach { it.onActivityEntersForeground?.invoke() }
  }

  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    runUntil { true }
  }

  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      val started = shadow.nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(started.component!!.className) as Class<Service>
      services.getOrPut(started.component!!) { Robolectric.buildService(type, started).create() }
        .withIntent(started).startCommand(0, 1)
    }
    while (true) {
      val stopped = shadow.nextStoppedService ?: break
      services.remove(stopped.component)?.destroy()
    }
  }
}
