/*
 * Tests FireTvRenderersFactory through createRenderers and buildVideoRenderers on Robolectric's
 * Build and package-manager shadows. The factory swaps in FireTvVideoRenderer when the
 * manufacturer is Amazon, in any case, or when the fire_tv system feature is present. Otherwise it
 * keeps the renderer its superclass built. The swapped renderer reports the surface workaround for
 * every codec and logs each codec name once under the FgrVideoRenderer tag.
 */
package expo.modules.video.player

import android.os.Handler
import android.os.Looper
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FireTvRenderersFactoryTest {
  private val app = RuntimeEnvironment.getApplication()
  private val factory = FireTvRenderersFactory(app)
  private val handler = Handler(Looper.getMainLooper())
  private val listener = object : VideoRendererEventListener {}

  private fun renderers() = factory.createRenderers(handler, listener).toList()

  @Test
  fun amazonPlayerTakesTheSurfaceWorkaroundForEveryCodecAndLogsEachOnce() {
    // Lower case here and "Amazon" elsewhere: the manufacturer match ignores case.
    ShadowBuild.setManufacturer("amazon")
    val renderer = renderers().single() as FireTvVideoRenderer
    assertTrue(renderer.onOutputSurfaceChanged("c2.amlogic.avc.decoder"))
    // Asked again for the same codec, the renderer still says true but logs nothing new, so two
    // names give exactly two log lines.
    assertTrue(renderer.onOutputSurfaceChanged("c2.amlogic.avc.decoder"))
    assertTrue(renderer.onOutputSurfaceChanged("OMX.amlogic.hevc.decoder"))
    assertEquals(
      listOf(
        "setOutputSurface workaround enabled for c2.amlogic.avc.decoder (robolectric)",
        "setOutputSurface workaround enabled for OMX.amlogic.hevc.decoder (robolectric)"
      ),
      ShadowLog.getLogsForTag("FgrVideoRenderer").map { it.msg }
    )
  }

  @Test
  fun fireTvFeatureMarksAnAmazonDeviceAndOtherDevicesKeepSupersRenderers() {
    // Robolectric's default device is neither Amazon-made nor has the feature, so the plain
    // renderer stays.
    assertEquals(MediaCodecVideoRenderer::class.java, renderers().single().javaClass)

    // The feature alone, with the default manufacturer, is enough.
    shadowOf(app.packageManager).setSystemFeature("amazon.hardware.fire_tv", true)
    assertTrue(renderers().single() is FireTvVideoRenderer)
  }

  @Test
  fun onlyTheFirstRendererThatSuperAddedIsReplacedWithItsSettings() {
    ShadowBuild.setManufacturer("Amazon")
    // out already holds a renderer, so the factory must replace only the one its superclass
    // appends after it.
    val earlier = MediaCodecVideoRenderer(MediaCodecVideoRenderer.Builder(app))
    val out = arrayListOf<Renderer>(earlier)
    val selector = object : MediaCodecSelector {}
    // Non-default settings (decoder fallback true, 1234 ms joining time, a custom selector) show
    // that each one is carried into the replacement's builder.
    factory.buildVideoRenderers(app, 0, selector, true, handler, listener, 1234L, out)

    assertSame(earlier, out[0])
    val replaced = out[1] as FireTvVideoRenderer
    assertSame(selector, replaced.builder.mediaCodecSelector)
    assertEquals(1234L, replaced.builder.allowedJoiningTimeMs)
    assertEquals(true, replaced.builder.enableDecoderFallback)
    assertSame(listener, replaced.builder.eventListener)
    // Replaced in place, not appended: still two renderers.
    assertEquals(2, out.size)
  }
}
