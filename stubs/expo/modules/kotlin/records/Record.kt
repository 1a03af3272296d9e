// Stand-in for expo-modules-core's records, which build only inside a React Native app.
package expo.modules.kotlin.records

/** A class whose [Field] properties are filled from the caller's object. */
interface Record

/** Marks a record's property that a key of the caller's object, of the same name, fills. */
@Target(AnnotationTarget.FIELD)
annotation class Field
