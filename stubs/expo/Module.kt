// Stand-in for Expo's modules runtime (expo-modules-core): the forms HealthReaderModule uses, and
// `call`, by which the host runs a function as JavaScript does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init { body() }

  fun Name(name: String) {}

  fun Function(name: String, body: () -> Any?) = functions.set(name) { _, promise -> promise.resolve(body()) }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = functions.set(name) { _, promise -> body(promise) }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) =
    functions.set(name) { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise) }

  /** A throw rejects [promise] with its message. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    try {
      functions.getValue(name)(args, promise)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION", e.message, e)
    }
  }
}
