/*
 * Runs the modules in a fixed order on one Robolectric device. Each helper first sets the shadow
 * state that the module reads (clock ticks, memory, exit records, codecs, display modes, metadata
 * and frames), then calls functions through the module's definition. Simulated time moves only
 * when the code moves it: ShadowSystemClock.advanceBy for the CPU sample and mainLooper.idleFor
 * for frame callbacks, so every run prints the same numbers. The call helper turns any exception
 * into a printed string, so a failing function never stops the run. The companion's start, fill,
 * frame and codec are also used by the module tests.
 */
package expo.modules.example

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.OsConstants
import android.view.Display
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import expo.modules.devicemetrics.DeviceMetricsModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.splashscreen.SplashScreenOptions
import expo.modules.video.player.FireTvRenderersFactory
import expo.modules.videoframes.VideoFramesModule
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowOs
import org.robolectric.shadows.ShadowSystemClock

/**
 * The project's start: plays the part of Expo's runtime and of the video player on Robolectric's
 * Android. It creates each module with an app context, calls every function by name with the
 * arguments a JS caller would pass, prints each result, and destroys the modules at the end.
 * Device data comes from Robolectric's shadows, which stand in for the device.
 *
 * Run with `mvn -B -q test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * Robolectric's application; its packageName is the process name that the seeded exit record is
   * filed under.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * With the main looper shadowed, idleFor moves the simulated clock forward and runs the tasks
   * due by then. This is the only way posted frame callbacks get delivered here.
   */
  private val mainLooper = shadowOf(Looper.getMainLooper())

  @Test
  fun run() {
    // The two module definitions are kept so they can be destroyed at the end; player and
    // splashScreen leave nothing behind to destroy.
    val deviceMetrics = deviceMetrics()
    val videoFrames = videoFrames()
    player()
    splashScreen()
    // Destroying a module runs its OnDestroy: the frame monitor stops.
    deviceMetrics.destroy()
    videoFrames.destroy()
    // Runs whatever the destroy calls posted to the main looper before the last frame-stats call
    // reads the monitor state.
    mainLooper.idle()
    // Called after destroy on purpose: the module test expects running=false at this point.
    call(deviceMetrics, "getFrameStats")
  }

  private fun deviceMetrics(): ModuleDefinitionData {
    // The device: its clock tick rate, memory, an earlier exit, a decoder and a display mode.
    ShadowOs.setSysconfValue(OsConstants._SC_CLK_TCK, 100)
    val activityManager = app.getSystemService(ActivityManager::class.java)
    // shl 20 turns MiB into bytes, e.g. 1536L shl 20 = 1,610,612,736 bytes. The module test shows
    // that a value built this way comes back as the same MiB count (512L shl 20 gives sysAvailMb
    // 512.0).
    shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      availMem = 1536L shl 20
      totalMem = 4096L shl 20
      lowMemory = false
    })
    // Filed under this app's own process name, so getExitReasons finds it among the app's exits.
    shadowOf(activityManager).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(app.packageName)
        .setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
        .setDescription("killed for memory")
        .setTimestamp(1_700_000_000_000)
        .build()
    )
    // One hardware AVC decoder with the default profile and size from the codec helper.
    ShadowMediaCodecList.addCodec(codec("c2.example.avc.decoder"))
    // Two 60 Hz modes, 1080p and 2160p, so getCapabilities has display modes to list.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1920, 1080, 60f), Display.Mode(3840, 2160, 60f))

    val definition = start(DeviceMetricsModule(), app).definition()
    // The first snapshot has no earlier sample, so cpuPercent is null. Moving the clock by one
    // second lets the second call compute a percent.
    call(definition, "getSnapshot")
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    call(definition, "getSnapshot")

    // A frame comes each time the main looper is advanced: every 16 ms, with one 100 ms stall.
    ShadowChoreographer.setPostFrameCallbackDelay(16)
    // The monitor must be started before the looper is advanced, or no frame callback is posted.
    call(definition, "startFrameMonitor")
    repeat(30) { mainLooper.idleFor(Duration.ofMillis(16)) }
    // The 100 ms stall between two runs of 16 ms frames is what makes getFrameStats report dropped
    // frames.
    mainLooper.idleFor(Duration.ofMillis(100))
    repeat(30) { mainLooper.idleFor(Duration.ofMillis(16)) }
    call(definition, "getFrameStats")
    call(definition, "stopFrameMonitor")
    // Lets any callback still posted run out after the stop, so nothing is left queued when the
    // module is destroyed later.
    mainLooper.idle()

    // A limit of 10; the module test shows limits are clamped into 1..50.
    call(definition, "getExitReasons", 10)
    call(definition, "getCapabilities")
    return definition
  }

  private fun videoFrames(): ModuleDefinitionData {
    // Relative to the working directory, so the posters stay on disk after the run; mkdirs is a
    // no-op if the folder already exists.
    val dir = File("target/example").apply { mkdirs() }
    // A source file with frames and metadata registered for it, as the device's decoder gives them.
    val source = File(dir, "clip.mp4").apply { writeBytes(ByteArray(1024)) }
    val path = source.absolutePath
    // The shadow retriever keys its metadata and frames by this exact absolute path.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000")
    // Frame times are in microseconds: 9,999,000 µs is 1 ms before the 10,000 ms duration, so the
    // last-frame extraction gets the red frame and the first-frame extraction gets the blue one.
    ShadowMediaMetadataRetriever.addFrame(path, 0, frame(1280, 720, Color.BLUE))
    ShadowMediaMetadataRetriever.addFrame(path, 9_999_000, frame(1280, 720, Color.RED))

    val definition = start(VideoFramesModule(), app).definition()
    call(definition, "getVideoInfo", "file://$path")
    for (function in listOf("extractFirstFrame", "extractLastFrame")) {
      val poster = File(dir, "$function.jpg")
      // A 640x640 bound on a 1280x720 frame scales by the tighter factor, min(640/1280, 640/720) =
      // 0.5, so each poster should print 640x360.
      call(definition, function, path, poster.path, 640, 640)
      // inJustDecodeBounds reads only the JPEG header: decodeFile returns null but fills outWidth
      // and outHeight, with no pixels allocated.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile(poster.path, bounds)
      println("  poster ${poster.path}: ${bounds.outWidth}x${bounds.outHeight}, ${poster.length()} bytes")
    }
    // The source does not exist, so this prints the FrameExtractionException's class and message
    // instead of a result.
    call(definition, "extractFirstFrame", File(dir, "missing.mp4").path, File(dir, "missing.jpg").path, 640, 640)
    return definition
  }

  private fun player() {
    val factory = FireTvRenderersFactory(app)
    val handler = Handler(Looper.getMainLooper())
    val listener = object : VideoRendererEventListener {}
    // Printed before the manufacturer change, to show the renderers this device gets by default.
    println("renderers on ${Build.MANUFACTURER}: ${factory.createRenderers(handler, listener).map { it.javaClass.simpleName }}")
    // Stays set for the rest of run(); the factory checks the manufacturer each time
    // createRenderers is called.
    ShadowBuild.setManufacturer("Amazon")
    val renderers = factory.createRenderers(handler, listener)
    println("renderers on Amazon: ${renderers.map { it.javaClass.simpleName }}")
    // The factory builds video renderers only, so the first one is the video renderer whose
    // surface handling is shown next.
    val renderer = renderers.first() as MediaCodecVideoRenderer
    // On an Amazon device the factory's renderer returns true for every codec name, so the codec
    // is re-created.
    val recreated = renderer.onOutputSurfaceChanged("c2.amlogic.avc.decoder")
    println("  surface change on c2.amlogic.avc.decoder: ${if (recreated) "codec re-created" else "surface switched in place"}")
  }

  private fun splashScreen() {
    // Only fade is given, so duration keeps its default from the record's constructor.
    val options = fill(SplashScreenOptions(), mapOf("fade" to false))
    println("SplashScreenOptions from {fade: false}: duration=${options.duration} fade=${options.fade}")
  }

  /**
   * Any exception becomes the returned string "SimpleName: message". Callers therefore get a
   * String in place of a result and must not cast it.
   */
  private fun call(definition: ModuleDefinitionData, function: String, vararg args: Any?): Any? {
    val result = try {
      definition.call(function, *args)
    } catch (e: Exception) {
      "${e.javaClass.simpleName}: ${e.message}"
    }
    // vararg arguments are joined with ", " to read like the JS call.
    println("${definition.name}.$function(${args.joinToString()}) -> $result")
    return result
  }

  companion object {
    /** Creates a module as Expo's runtime does: it gets an app context over [context]. */
    fun <T : Module> start(module: T, context: Context): T = module.apply { appContext = AppContext(context) }

    /** Fills a record's @Field properties from a caller's object, as Expo's record conversion does. */
    fun <T : Record> fill(record: T, values: Map<String, Any?>): T {
      // declaredFields covers only the record's own class, not its superclasses. Keys without a
      // matching annotated field are ignored, and fields without a key keep their defaults.
      for (field in record.javaClass.declaredFields) {
        if (field.isAnnotationPresent(Field::class.java) && field.name in values) {
          // Kotlin properties are backed by private fields, so reflection must lift the access
          // check before set.
          field.isAccessible = true
          // The value is stored without conversion: it must already have the field's type, or
          // Field.set throws IllegalArgumentException. A boxed Boolean does unbox into a boolean
          // field.
          field.set(record, values[field.name])
        }
      }
      // The same instance, filled in place.
      return record
    }

    /** A decoded frame of one [color], as the device's retriever hands it out. */
    fun frame(width: Int, height: Int, color: Int = Color.BLUE): Bitmap =
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** A codec for [mime], at AVC High 5.1, as the device's codec list holds it. */
    fun codec(name: String, mime: String = MediaFormat.MIMETYPE_VIDEO_AVC, softwareOnly: Boolean = false, encoder: Boolean = false) =
      MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsEncoder(encoder)
        .setIsSoftwareOnly(softwareOnly)
        .setIsHardwareAccelerated(!softwareOnly)
        .setCapabilities(
          MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(mime, 3840, 2160))
            .setIsEncoder(encoder)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
              // This single profile-level pair, with the 3840x2160 format, bounds the sizes and
              // frame rates the decoder is reported to handle.
              profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
              level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        )
        .build()
  }
}
