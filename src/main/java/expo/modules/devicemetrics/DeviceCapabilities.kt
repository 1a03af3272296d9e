/*
 * Gathers a snapshot of device hardware, the default display's modes and HDR types, and video
 * decoder capabilities into nested string-keyed maps. read() calls device(), display() and
 * decoders() in turn, and each builds its own section from the injected context, activity manager
 * and platform APIs. No state is kept between calls. Decoders are filtered to the MIMES set and
 * probed against every SIZES entry at 30 and 60 fps.
 */
package expo.modules.devicemetrics

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.view.Display

class DeviceCapabilities(private val context: Context, private val activityManager: ActivityManager) {

  fun read(): Map<String, Any> = mapOf(
    "device" to device(),
    "display" to display(),
    "decoders" to decoders()
  )

  private fun device() = mapOf(
    "manufacturer" to Build.MANUFACTURER,
    "model" to Build.MODEL,
    "sdkInt" to Build.VERSION.SDK_INT,
    "totalRamMb" to activityManager.systemMemory().totalMem.toMb(),
    "lowRamDevice" to activityManager.isLowRamDevice,
    "abis" to Build.SUPPORTED_ABIS.toList()
  )

  private fun display(): Map<String, Any?> {
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    // With no default display the same three keys are still returned, holding empty lists and a
    // null current mode.
    val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
      ?: return mapOf("modes" to emptyList<Any>(), "currentMode" to null, "hdrTypes" to emptyList<String>())

    val hdrTypes = display.hdrCapabilities?.supportedHdrTypes?.map(::hdrName) ?: emptyList()
    val modes = display.supportedModes.map(::describeMode)

    // Distinct runs on the described maps, so modes that differ only in ways the description
    // drops, such as mode ID, collapse into one entry.
    return mapOf(
      "modes" to modes.distinct(),
      "currentMode" to describeMode(display.mode),
      "hdrTypes" to hdrTypes
    )
  }

  /**
   * Rounds the refresh rate to two decimals, for example 59.9401 becomes round(5994.01) = 5994,
   * then 59.94.
   */
  private fun describeMode(mode: Display.Mode): Map<String, Any> = mapOf(
    "width" to mode.physicalWidth,
    "height" to mode.physicalHeight,
    "refreshRate" to (Math.round(mode.refreshRate * 100) / 100.0)
  )

  /**
   * Unrecognised HDR constants still appear, as "type-" followed by the number.
   */
  private fun hdrName(type: Int): String = when (type) {
    Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
    Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10-plus"
    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolby-vision"
    else -> "type-$type"
  }

  private fun decoders(): List<Map<String, Any>> {
    val results = mutableListOf<Map<String, Any>>()

    for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
      if (info.isEncoder) {
        continue
      }
      // On Q and later, aliases are skipped so the same codec is not listed twice under another
      // name.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias) {
        continue
      }

      for (type in info.supportedTypes) {
        // The lowercased form is used for matching and output, while the original string is still
        // passed to getCapabilitiesForType.
        val mime = type.lowercase()
        if (mime !in MIMES) {
          continue
        }

        val caps = try {
          info.getCapabilitiesForType(type)
        } catch (ignored: IllegalArgumentException) {
          // A type the codec rejects is skipped without dropping the codec's other types.
          continue
        }

        val video = caps.videoCapabilities ?: continue
        // LinkedHashMap keeps the SIZES order: 1080p, 1440p, 2160p.
        val sizes = LinkedHashMap<String, Map<String, Any>>()
        for ((label, size) in SIZES) {
          sizes[label] = mapOf(
            "fps30" to video.supports(size.first, size.second, 30.0),
            "fps60" to video.supports(size.first, size.second, 60.0)
          )
        }

        results.add(mapOf(
          "name" to info.name,
          "mime" to mime,
          "hardware" to isHardware(info),
          "maxWidth" to video.supportedWidths.upper,
          "maxHeight" to video.supportedHeights.upper,
          "maxInstances" to caps.maxSupportedInstances,
          "sizes" to sizes
        ))
      }
    }

    return results
  }

  private fun isHardware(info: MediaCodecInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return info.isHardwareAccelerated && !info.isSoftwareOnly
    }

    // Older APIs: guess from well-known software codec name patterns
    val name = info.name.lowercase()
    if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw.")) {
      return false
    }
    return true
  }

  /**
   * Any exception from the probe counts as unsupported.
   */
  private fun MediaCodecInfo.VideoCapabilities.supports(width: Int, height: Int, fps: Double): Boolean =
    try {
      areSizeAndRateSupported(width, height, fps)
    } catch (e: Exception) {
      false
    }

  private companion object {
    private val MIMES = setOf(
      "video/avc",
      "video/hevc",
      "video/x-vnd.on2.vp9",
      "video/av01"
    )

    private val SIZES = linkedMapOf(
      "1080p" to (1920 to 1080),
      "1440p" to (2560 to 1440),
      "2160p" to (3840 to 2160)
    )
  }
}
