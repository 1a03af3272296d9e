// Stand-in for expo-modules-core's AppContext, which builds only inside a React Native app: the host
// hands in the Android context that the modules read.
package expo.modules.kotlin

import android.content.Context

/**
 * What a module knows of the app it runs in: [reactContext] is null once the React context is lost.
 */
class AppContext(var reactContext: Context?)
