// Stand-in for expo-modules-core's exceptions, which build only inside a React Native app.
package expo.modules.kotlin.exception

/** An exception that reaches the JS caller with its message. */
open class CodedException(message: String?) : Exception(message)

/** The runtime's own exceptions. */
object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
