// Stand-in for Expo's modules core (expo-modules-core): the ModuleDefinition { } builder, with the
// parts that this project's modules use. A function whose last parameter is a Promise settles it
// itself; otherwise its return value resolves. A throw rejects.
package expo.modules.kotlin.modules

import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.Executors

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onActivityEntersForeground: (() -> Unit)?,
  val onActivityEntersBackground: (() -> Unit)?,
  val onNewIntent: ((Intent) -> Unit)?,
)

/** A function callable from JavaScript; a synchronous one runs on the caller's thread. */
class AsyncFunctionComponent(
  private val types: List<Class<*>>,
  private var queue: Queues?,
  private val body: (Array<Any?>) -> Any?,
) {
  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Called by the host with the JavaScript side's arguments. */
  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        val takesPromise = types.lastOrNull() == Promise::class.java
        // An argument that JavaScript left out becomes null here, whereas Expo rejects a call
        // whose argument count does not match the declared parameters.
        val values = types.dropLast(if (takesPromise) 1 else 0).mapIndexed { i, type -> convert(args.getOrNull(i), type) }
        if (takesPromise) body((values + promise).toTypedArray())
        else promise.resolve(body(values.toTypedArray()).takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (t: Throwable) {
        promise.reject(CodedException("ERR_UNEXPECTED", t.message, t))
      }
    }
    when (queue) {
      null -> run.run()
      Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      Queues.DEFAULT -> modulesQueue.execute(run)
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? {
    // Each @Field value is copied as it came, with no conversion to the field's declared type,
    // unlike Expo, which converts every field; a mismatched value such as a Double for an Int
    // field makes field.set throw, and call turns that into ERR_UNEXPECTED.
    if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) return value
    val record = type.getDeclaredConstructor().newInstance()
    for (field in type.declaredFields) {
      if (field.isAnnotationPresent(Field::class.java) && value.containsKey(field.name)) {
        field.isAccessible = true
        field.set(record, value[field.name])
      }
    }
    return record
  }

  private companion object {
    val modulesQueue = Executors.newSingleThreadExecutor()
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, AsyncFunctionComponent>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onForeground: (() -> Unit)? = null
  private var onBackground: (() -> Unit)? = null
  private var onNewIntent: ((Intent) -> Unit)? = null

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun <R> Function(name: String, body: () -> R) = add(name, emptyList(), null) { body() }

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, listOf(P0::class.java), Queues.DEFAULT) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.java, P1::class.java), Queues.DEFAULT) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, listOf(P0::class.java, P1::class.java, P2::class.java), Queues.DEFAULT) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java), Queues.DEFAULT) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun add(name: String, types: List<Class<*>>, queue: Queues?, body: (Array<Any?>) -> Any?) =
    AsyncFunctionComponent(types, queue, body).also { functions[name] = it }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun OnActivityEntersForeground(body: () -> Unit) { onForeground = body }

  fun OnActivityEntersBackground(body: () -> Unit) { onBackground = body }

  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onForeground, onBackground, onNewIntent)
}
