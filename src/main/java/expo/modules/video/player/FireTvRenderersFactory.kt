package expo.modules.video.player

import android.content.Context
import android.os.Build
import android.os.Handler

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Renderers factory that, on Amazon devices, replaces the first [MediaCodecVideoRenderer] built by
 * [DefaultRenderersFactory] with a [FireTvVideoRenderer] configured the same way.
 */
internal class FireTvRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
  override fun buildVideoRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
    out: ArrayList<Renderer>
  ) {
    // Only renderers added by super are searched, so entries already in out are never replaced.
    val startIndex = out.size
    super.buildVideoRenderers(
      context,
      extensionRendererMode,
      mediaCodecSelector,
      enableDecoderFallback,
      eventHandler,
      eventListener,
      allowedVideoJoiningTimeMs,
      out
    )
    // Only the Amazon path differs from upstream; everywhere else super's renderers are returned
    // as-is.
    if (!isAmazonDevice(context)) return
    // Only the first matching renderer is swapped. If super added none, the list stays as super
    // built it.
    val index = (startIndex until out.size).firstOrNull { out[it] is MediaCodecVideoRenderer } ?: return
    // Rebuilt with the same settings super used. Include the non-default mediaCodecSelector so custom
    // decoder preferences are preserved.
    out[index] = FireTvVideoRenderer(
      MediaCodecVideoRenderer.Builder(context)
        .setCodecAdapterFactory(codecAdapterFactory)
        .setMediaCodecSelector(mediaCodecSelector)
        .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
        .setEnableDecoderFallback(enableDecoderFallback)
        .setEventHandler(eventHandler)
        .setEventListener(eventListener)
        .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
    )
  }

  /**
   * True on either signal, so Fire TV hardware from another manufacturer still takes the Amazon
   * path.
   */
  private fun isAmazonDevice(context: Context): Boolean {
    // Matches by manufacturer or by the Fire TV system feature.
    return Build.MANUFACTURER.equals("Amazon", ignoreCase = true)
      || context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
  }
}
