package expo.modules.devicemetrics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import androidx.annotation.RequiresApi
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Exposes process and system memory, CPU, thermal, frame and exit-reason
 * metrics to JS. Every call returns a fresh reading.
 */
class DeviceMetricsModule : Module() {
  /**
   * This is looked up on every access and throws once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private val activityManager: ActivityManager
    get() = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

  private val frameMonitor by lazy { FrameMonitor(context) }

  // CPU ticks are process-cumulative; percent needs two samples and the wall
  // clock between them. These live with the module so they survive across calls.
  private var lastCpuTicks: Long = -1
  private var lastCpuWallMs: Long = 0

  override fun definition() = ModuleDefinition {
    Name("DeviceMetrics")

    // --- Point-in-time snapshot -------------------------------------------

    AsyncFunction("getSnapshot") {
      val memory = activityManager.systemMemory()
      val debug = Debug.MemoryInfo()
      Debug.getMemoryInfo(debug)
      return@AsyncFunction mapOf(
        "cpuPercent" to cpuPercent(),
        // Total PSS of this process, in MB.
        "pssMb" to debug.totalPss / 1024.0,
        "javaHeapMb" to memoryStatMb(debug, "summary.java-heap"),
        "nativeHeapMb" to memoryStatMb(debug, "summary.native-heap"),
        "graphicsMb" to memoryStatMb(debug, "summary.graphics"),
        "sysAvailMb" to memory.availMem.toMb(),
        "sysTotalMb" to memory.totalMem.toMb(),
        // Whether the system considers itself low on memory.
        "lowMemory" to memory.lowMemory,
        "thermalStatus" to thermalStatus(),
        "cores" to Runtime.getRuntime().availableProcessors()
      )
    }

    // --- Frame monitor ----------------------------------------------------

    Function("startFrameMonitor") { frameMonitor.start() }
    Function("stopFrameMonitor") { frameMonitor.stop() }
    Function("getFrameStats") { frameMonitor.drain() }

    // --- Exit reasons -----------------------------------------------------

    AsyncFunction("getExitReasons") { limit: Int ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@AsyncFunction emptyList<Any>()
      // pid 0 asks for every process of this package. The limit is kept within 1..50.
      val infos = activityManager.getHistoricalProcessExitReasons(
        context.packageName, 0, limit.coerceIn(1, 50)
      )
      return@AsyncFunction infos.map { info ->
        mapOf(
          "timestamp" to info.timestamp.toDouble(),
          "reason" to exitReasonName(info.reason),
          "description" to info.description,
          "importance" to info.importance,
          "pssKb" to info.pss.toDouble(),
          "rssKb" to info.rss.toDouble()
        )
      }
    }

    // --- Capabilities -----------------------------------------------------

    AsyncFunction("getCapabilities") {
      DeviceCapabilities(context, activityManager).read()
    }

    // Stop the frame monitor when the module is torn down.
    OnDestroy { frameMonitor.stop() }
  }

  // --- Internal ------------------------------------------------------------

  private fun memoryStatMb(debug: Debug.MemoryInfo, key: String): Double? {
    // The stat is a KB value as a string. Returns null when the key is absent or the value is not
    // numeric.
    val kb = debug.getMemoryStat(key)?.toDoubleOrNull() ?: return null
    return kb / 1024.0
  }

  /** Whole-process CPU as a percentage of all available cores since the
   *  previous call, clamped to 0..100; null on the first call. */
  private fun cpuPercent(): Double? {
    val ticks = readProcessCpuTicks() ?: return null
    val now = SystemClock.elapsedRealtime()
    val prevTicks = lastCpuTicks
    val prevWall = lastCpuWallMs
    lastCpuTicks = ticks
    lastCpuWallMs = now
    // The new sample is stored before this check, so a null first call still sets the baseline for
    // the next one. A clock that has not advanced would divide by zero.
    if (prevTicks < 0 || now <= prevWall) return null

    // This is the number of clock ticks per second. It converts the tick delta to CPU seconds.
    val clkTck = Os.sysconf(OsConstants._SC_CLK_TCK).toDouble()
    val cpuSeconds = (ticks - prevTicks) / clkTck
    val wallSeconds = (now - prevWall) / 1000.0
    // For example, 50 ticks at 100 ticks/s is 0.5 CPU seconds. Over 1 s of wall time on 4 cores,
    // that gives 12.5%.
    return (cpuSeconds / wallSeconds / Runtime.getRuntime().availableProcessors().coerceAtLeast(1) * 100)
      .coerceIn(0.0, 100.0)
  }

  /** utime + stime for this process, in clock ticks, from /proc/self/stat. */
  private fun readProcessCpuTicks(): Long? {
    return try {
      val stat = File("/proc/self/stat").readText()
      // Fields are space-separated after the parenthesized comm; split on the
      // last ')' so a process name containing spaces doesn't shift indices.
      val fields = stat.substring(stat.lastIndexOf(')') + 2).split(' ')
      // After cutting past ") ", index 0 is the state field (field 3 of the stat line), so utime
      // (field 14) is index 11 and stime (field 15) is index 12.
      fields[11].toLong() + fields[12].toLong()
    } catch (_: Exception) {
      null
    }
  }

  private fun thermalStatus(): String? {
    // currentThermalStatus exists only from API 29, so older devices report null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return when (power.currentThermalStatus) {
      PowerManager.THERMAL_STATUS_NONE -> "none"
      PowerManager.THERMAL_STATUS_LIGHT -> "light"
      PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
      PowerManager.THERMAL_STATUS_SEVERE -> "severe"
      PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
      PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
      PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
      else -> "unknown"
    }
  }

  /**
   * Only reached after the API-level check in getExitReasons.
   */
  @RequiresApi(Build.VERSION_CODES.R)
  private fun exitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
    ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
    ApplicationExitInfo.REASON_CRASH -> "CRASH"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
    ApplicationExitInfo.REASON_ANR -> "ANR"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
    ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
    ApplicationExitInfo.REASON_OTHER -> "OTHER"
    else -> "UNKNOWN($reason)"
  }
}

fun ActivityManager.systemMemory(): ActivityManager.MemoryInfo =
  ActivityManager.MemoryInfo().also { getMemoryInfo(it) }

/**
 * Bytes to MB, for example 2147483648 becomes 2048.0.
 */
fun Long.toMb(): Double = this.toDouble() / (1024.0 * 1024.0)
