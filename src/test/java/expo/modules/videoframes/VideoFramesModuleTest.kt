/*
 * Tests VideoFramesModule against Robolectric's media shadows. Each test writes a non-empty file
 * in a temporary folder and registers its metadata and frames with ShadowMediaMetadataRetriever
 * under that path. The module's results are posters, which are decoded back with BitmapFactory to
 * check their size and pixels. The error-path test adds a ShadowMediaExtractor track and
 * ShadowMediaCodec decoders to drive the decoder fallback. Its message then lists every attempt in
 * order.
 */
package expo.modules.videoframes

import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import expo.modules.example.ExampleHost
import expo.modules.example.ExampleHost.Companion.frame
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoFramesModuleTest {
  /**
   * A new folder for each test, deleted afterwards.
   */
  @get:Rule
  val folder = TemporaryFolder()

  private val definition = ExampleHost.start(VideoFramesModule(), RuntimeEnvironment.getApplication()).definition()

  /** A source file with its metadata registered, as the device's decoder reports it. */
  private fun source(width: String, height: String, vararg metadata: Pair<Int, String>): String {
    // 64 bytes, so the module's missing-or-empty check passes. Metadata values are strings, as the
    // retriever returns them.
    val path = folder.newFile().apply { writeBytes(ByteArray(64)) }.path
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width)
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height)
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
    for ((key, value) in metadata) ShadowMediaMetadataRetriever.addMetadata(path, key, value)
    return path
  }

  /**
   * nanoTime keeps names unique within one test; the file is not created here.
   */
  private fun poster() = File(folder.root, "poster-${System.nanoTime()}.jpg").path

  private fun size(path: String): String = BitmapFactory.decodeFile(path).let { "${it.width}x${it.height}" }

  private fun extract(function: String, source: String, out: String, maxWidth: Int = 640, maxHeight: Int = 640) =
    definition.call(function, source, out, maxWidth, maxHeight)

  @Test
  fun firstFrameIsScaledToTheTighterBoundNeverUpAndReplacesAnOldPoster() {
    // 1920x1080 into 640x640 scales by min(640/1920, 640/1080) = 1/3, giving 640x360.
    val wide = source("1920", "1080")
    ShadowMediaMetadataRetriever.addFrame(wide, 0, frame(1920, 1080))
    val out = poster()
    // Text in the way shows the old file is replaced by a real JPEG.
    File(out).writeText("an old poster")
    assertEquals(true, extract("extractFirstFrame", wide, out))
    assertEquals("640x360", size(out))

    // 320x180 already fits the bound and must not be scaled up.
    val small = source("320", "180")
    ShadowMediaMetadataRetriever.addFrame(small, 0, frame(320, 180))
    extract("extractFirstFrame", small, out)
    assertEquals("320x180", size(out))
  }

  @Test
  fun lastFrameFallsBackToTheFrameBeforeTheEnd() {
    // 10,000 ms duration. The red frame sits at 9,999,000 µs, 1 ms before the end.
    val path = source("1280", "720", MediaMetadataRetriever.METADATA_KEY_DURATION to "10000")
    ShadowMediaMetadataRetriever.addFrame(path, 0, frame(1280, 720, Color.BLUE))
    ShadowMediaMetadataRetriever.addFrame(path, 9_999_000, frame(1280, 720, Color.RED))
    val out = poster()
    assertEquals(true, extract("extractLastFrame", "file://$path", "file://$out"))
    val poster = BitmapFactory.decodeFile(out)
    assertEquals("640x360", "${poster.width}x${poster.height}")
    // Red is the frame at the end; the first frame is blue.
    val pixel = poster.getPixel(320, 180)
    assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 50)
  }

  @Test
  fun lastFrameErrorNamesEveryAttempt() {
    // A frame count of 300 makes the last index attempt ask for frame 299.
    val path = source("1280", "720", MediaMetadataRetriever.METADATA_KEY_DURATION to "10000",
      MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "300")
    // A video track whose decoders yield no image: software ones are tried first, two at most.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), ByteArray(4096))
    for ((name, software) in listOf("c2.vendor.avc.decoder" to false, "c2.android.avc.decoder" to true, "c2.other.avc.decoder" to false)) {
      // Each decoder copies input to output unchanged, which yields no image.
      ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> output.put(input) })
      ShadowMediaCodecList.addCodec(ExampleHost.codec(name, softwareOnly = software))
    }
    // Only the software decoder and then c2.vendor are tried; c2.other is past the limit of two.
    val error = assertThrows(FrameExtractionException::class.java) { extract("extractLastFrame", path, poster()) }
    assertEquals(
      "No frame decoded (1280x720 video/mp4 bitrate=? rotation=0). Tried: codec(c2.android.avc.decoder): no frame; " +
        "codec(c2.vendor.avc.decoder): no frame; scaled@end: null; full@end: null; index299: IllegalStateException",
      error.message!!.substringBeforeLast(':')
    )
  }

  @Test
  fun missingOrEmptySourceEndsInFrameExtractionException() {
    val missing = File(folder.root, "missing.mp4").path
    // The message carries the path exactly as passed.
    val error = assertThrows(FrameExtractionException::class.java) { extract("extractFirstFrame", missing, poster()) }
    assertEquals("Source missing or empty: $missing", error.message)
    // newFile creates a zero-byte file, which is rejected like a missing one.
    val empty = folder.newFile().path
    assertThrows(FrameExtractionException::class.java) { extract("extractLastFrame", empty, poster()) }
  }

  @Test
  fun rotationIsAppliedOnlyWhileTheFrameHasTheStoredOrientation() {
    // A 1280x720 frame with rotation 90 is turned to 720x1280, then scaled by 640/1280 = 0.5 to
    // 360x640.
    val stored = source("1280", "720", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "90")
    ShadowMediaMetadataRetriever.addFrame(stored, 0, frame(1280, 720))
    val out = poster()
    extract("extractFirstFrame", stored, out)
    assertEquals("360x640", size(out))

    // -90 is 270; this frame is upright already.
    val upright = source("1280", "720", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "-90")
    // Already 720x1280 (portrait), so the 270 rotation is skipped and the frame is only scaled,
    // again to 360x640.
    ShadowMediaMetadataRetriever.addFrame(upright, 0, frame(720, 1280))
    extract("extractFirstFrame", upright, out)
    assertEquals("360x640", size(out))
  }

  @Test
  fun videoInfoReadsSizeAndMime() {
    assertEquals(mapOf("width" to 1280, "height" to 720, "mime" to "video/mp4"), definition.call("getVideoInfo", source("1280", "720")))
  }

  @Test
  fun videoInfoIsNullWithoutAUsableSizeOrAnOpenableFile() {
    // A width of 0 and a non-numeric height both count as no usable size.
    assertNull(definition.call("getVideoInfo", source("0", "720")))
    assertNull(definition.call("getVideoInfo", source("1280", "tall")))
    val broken = source("1280", "720")
    // setDataSource on this path now throws, and getVideoInfo answers null instead of failing.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), IllegalArgumentException("not a video"))
    assertNull(definition.call("getVideoInfo", broken))
  }
}
