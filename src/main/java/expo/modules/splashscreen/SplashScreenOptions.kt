/*
 * A two-field options record whose defaults, a duration of 400 and fading on, apply unless values
 * are supplied.
 */
package expo.modules.splashscreen

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord

@OptimizedRecord
internal class SplashScreenOptions : Record {
  @Field
  val duration: Long = 400

  @Field
  var fade: Boolean = true
}
