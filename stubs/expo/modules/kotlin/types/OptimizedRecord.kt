// Stand-in for expo-modules-core's OptimizedRecord, which builds only inside a React Native app.
package expo.modules.kotlin.types

/** Marks a record for the runtime's faster conversion; the conversion is the same here. */
@Target(AnnotationTarget.CLASS)
annotation class OptimizedRecord
