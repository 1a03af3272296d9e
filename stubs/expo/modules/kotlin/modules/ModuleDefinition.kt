// Stand-in for expo-modules-core's module definition DSL, which builds only inside a React Native app.
package expo.modules.kotlin.modules

/**
 * A module's definition as its host sees it: the name, each function under its name, and the
 * handlers that run when the module is destroyed.
 */
class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val destroyHandlers: List<() -> Unit>
) {
  /** Calls [function] with the caller's [args]; its result is returned and what it throws is thrown. */
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    return body(args.toList())
  }

  /** Runs the OnDestroy handlers, in the order they were declared. */
  fun destroy() = destroyHandlers.forEach { it() }
}

/**
 * Receiver of the `ModuleDefinition { ... }` block. Async and sync functions are both called on the
 * caller's thread here.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private val destroyHandlers = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    // Unlike Expo, which checks the argument count and converts each argument, this stub only
    // casts: a missing argument throws IndexOutOfBoundsException and extra arguments are ignored.
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1, P2, P3> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun OnDestroy(body: () -> Unit) {
    destroyHandlers.add(body)
  }

  fun build() = ModuleDefinitionData(name, functions, destroyHandlers)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
