/*
 * Tests DeviceMetricsModule through its definition, reading each result as a map or a list of
 * maps. JUnit builds a new instance per test, so every test gets a fresh module, while Robolectric
 * resets the shadows between tests. Each test sets the device state it needs before calling, and
 * moves time only with the shadow clock or main looper. This keeps the CPU and frame numbers
 * exact.
 */
package expo.modules.devicemetrics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.media.MediaFormat
import android.os.Looper
import android.os.PowerManager
import android.system.OsConstants
import android.view.Display
import expo.modules.example.ExampleHost
import expo.modules.kotlin.exception.Exceptions
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class DeviceMetricsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activityManager = app.getSystemService(ActivityManager::class.java)
  private val mainLooper = shadowOf(Looper.getMainLooper())
  private val module = ExampleHost.start(DeviceMetricsModule(), app)
  private val definition = module.definition()

  @Before
  fun device() {
    // sysconf(_SC_CLK_TCK) reports 100 ticks per second, a fixed rate for the module's CPU
    // arithmetic.
    ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100)
    // Each frame callback is delivered 16 ms after it is posted, i.e. once per 16 ms idleFor step.
    ShadowChoreographer.setPostFrameCallbackDelay(16)
  }

  @Suppress("UNCHECKED_CAST")
  private fun call(function: String, vararg args: Any?) = definition.call(function, *args) as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun list(function: String, vararg args: Any?) = definition.call(function, *args) as List<Map<String, Any?>>

  @Test
  fun snapshotReadsSystemMemoryAndCpuFromTheSecondCall() {
    // 512L shl 20 and 2048L shl 20 bytes come back as 512.0 and 2048.0 MB.
    shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      availMem = 512L shl 20
      totalMem = 2048L shl 20
      lowMemory = true
    })
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)

    val first = call("getSnapshot")
    assertNull(first["cpuPercent"])
    assertEquals(512.0, first["sysAvailMb"])
    assertEquals(2048.0, first["sysTotalMb"])
    assertEquals(true, first["lowMemory"])
    assertEquals("severe", first["thermalStatus"])
    // The clock has not moved: no percent can be computed yet.
    assertNull(call("getSnapshot")["cpuPercent"])

    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    // Only a range is checked: the JVM's real CPU use varies from run to run.
    val percent = call("getSnapshot")["cpuPercent"] as Double
    assertTrue(percent in 0.0..100.0)
  }

  @Test
  fun lostReactContextEndsInItsError() {
    // A null React context stands for a lost one.
    module.appContext.reactContext = null
    assertThrows(Exceptions.ReactContextLost::class.java) { definition.call("getSnapshot") }
  }

  @Test
  fun frameMonitorCountsFramesAndDrops() {
    definition.call("startFrameMonitor")
    // 16 ms frames drop nothing; a 50 ms gap is 3 intervals at 60 Hz, so 2 are dropped.
    repeat(10) { mainLooper.idleFor(Duration.ofMillis(16)) }
    // Window so far: 10 × 16 + 50 = 210 ms, holding 11 frames (ten at 16 ms steps, one after the
    // gap).
    mainLooper.idleFor(Duration.ofMillis(50))
    // A repeat start keeps the counters.
    definition.call("startFrameMonitor")
    // idle runs posted work without moving the clock, so the window stays 210 ms.
    mainLooper.idle()
    val window = call("getFrameStats")
    assertEquals(true, window["running"])
    assertEquals(2.0, window["dropped"])
    // 11 × 1000 / 210 ≈ 52.38 fps.
    assertEquals(11 * 1000.0 / 210.0, window["fps"] as Double, 1e-9)
    assertEquals(210.0, window["windowMs"])

    // A drain starts a new window.
    mainLooper.idleFor(Duration.ofMillis(16))
    val next = call("getFrameStats")
    assertEquals(0.0, next["dropped"])
    assertEquals(16.0, next["windowMs"])
    // One frame in 16 ms gives 62.5 fps.
    assertEquals(1000.0 / 16.0, next["fps"] as Double, 1e-9)

    definition.call("stopFrameMonitor")
    mainLooper.idleFor(Duration.ofMillis(16))
    val stopped = call("getFrameStats")
    assertEquals(false, stopped["running"])
    // A stopped monitor reports no rate.
    assertNull(stopped["fps"])
  }

  @Test
  fun destroyStopsTheFrameMonitor() {
    definition.call("startFrameMonitor")
    mainLooper.idleFor(Duration.ofMillis(16))
    // destroy runs the module's OnDestroy, and idle lets anything it posted finish before the
    // check.
    definition.destroy()
    mainLooper.idle()
    assertEquals(false, call("getFrameStats")["running"])
  }

  @Test
  fun exitReasonsKeepTheLimitWithinOneToFifty() {
    // 99 is no defined reason; the module names it UNKNOWN(99).
    val reasons = listOf(ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_CRASH_NATIVE, 99)
    // 60 exits cycle through the three reasons, with timestamps 1000 to 1059.
    for (i in 0 until 60) {
      shadowOf(activityManager).addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder()
          .setProcessName(app.packageName)
          .setReason(reasons[i % 3])
          .setTimestamp(1000L + i)
          .build()
      )
    }
    // 100 is clamped down to 50 even though 60 exits exist.
    assertEquals(50, list("getExitReasons", 100).size)
    // 0 is raised to the minimum of 1.
    val one = list("getExitReasons", 0)
    assertEquals(1, one.size)
    // Any three consecutive entries cover i % 3 = 0, 1 and 2, so the sorted names match whichever
    // end the module reads from.
    assertEquals(
      listOf("ANR", "CRASH_NATIVE", "UNKNOWN(99)"),
      list("getExitReasons", 3).map { it["reason"] as String }.sorted()
    )
  }

  @Test
  fun capabilitiesListVideoDecodersDisplayModesAndHdr() {
    ShadowMediaCodecList.addCodec(ExampleHost.codec("c2.vendor.avc.decoder"))
    // The mime is given in upper case; the result below is expected in lower case.
    ShadowMediaCodecList.addCodec(ExampleHost.codec("c2.android.hevc.decoder", "video/HEVC", softwareOnly = true))
    // An encoder and an MPEG-2 decoder are added so the check below shows both are left out.
    ShadowMediaCodecList.addCodec(ExampleHost.codec("c2.vendor.avc.encoder", encoder = true))
    ShadowMediaCodecList.addCodec(ExampleHost.codec("c2.vendor.mpeg2.decoder", MediaFormat.MIMETYPE_VIDEO_MPEG2))
    val mode = Display.Mode(1920, 1080, 59.94f)
    // The second 1080p 59.94 mode is a duplicate and is expected once.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode, Display.Mode(1920, 1080, 59.94f), Display.Mode(3840, 2160, 60f))
    val display = ShadowDisplay.getDefaultDisplay()
    // HDR type 99 has no name and is expected as type-99. The types come back in name order, not
    // in the order given.
    shadowOf(display).setDisplayHdrCapabilities(
      Display.DEFAULT_DISPLAY, 1000f, 500f, 0.1f,
      Display.HdrCapabilities.HDR_TYPE_HDR10, Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION, 99
    )

    val capabilities = call("getCapabilities")
    @Suppress("UNCHECKED_CAST")
    val decoders = (capabilities["decoders"] as List<Map<String, Any?>>).associateBy { it["name"] }
    assertEquals(setOf("c2.vendor.avc.decoder", "c2.android.hevc.decoder"), decoders.keys)
    val avc = decoders.getValue("c2.vendor.avc.decoder")
    assertEquals(true, avc["hardware"])
    assertEquals(3840, avc["maxWidth"])
    // AVC level 5.1 plays 2160p at 30 fps but not at 60.
    assertEquals(mapOf("fps30" to true, "fps60" to false), (avc["sizes"] as Map<*, *>)["2160p"])
    assertEquals(listOf("1080p", "1440p", "2160p"), (avc["sizes"] as Map<*, *>).keys.toList())
    val hevc = decoders.getValue("c2.android.hevc.decoder")
    assertEquals("video/hevc", hevc["mime"])
    assertEquals(false, hevc["hardware"])

    @Suppress("UNCHECKED_CAST")
    val shown = capabilities["display"] as Map<String, List<Any>>
    assertEquals(
      listOf(
        mapOf("width" to 1920, "height" to 1080, "refreshRate" to 59.94),
        mapOf("width" to 3840, "height" to 2160, "refreshRate" to 60.0)
      ),
      shown["modes"]
    )
    assertEquals(listOf("dolby-vision", "hdr10", "type-99"), shown["hdrTypes"])
  }
}
