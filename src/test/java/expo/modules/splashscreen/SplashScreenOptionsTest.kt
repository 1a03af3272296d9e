/*
 * Checks that fill sets only the keys given: fade becomes false while duration keeps its 400
 * default.
 */
package expo.modules.splashscreen

import expo.modules.example.ExampleHost
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashScreenOptionsTest {
  @Test
  fun fieldsLeftOutKeepTheirDefaults() {
    val options = ExampleHost.fill(SplashScreenOptions(), mapOf("fade" to false))
    assertEquals(400L, options.duration)
    assertEquals(false, options.fade)
  }
}
