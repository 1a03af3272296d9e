// Stand-in for expo-modules-core's Module, which builds only inside a React Native app.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/**
 * A native module: the host that creates it hands it its [appContext], then calls the functions
 * that its [definition] declares.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
