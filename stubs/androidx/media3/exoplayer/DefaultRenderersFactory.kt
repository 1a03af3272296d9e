// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: the factory that gives
// the player its renderers. Only the video renderers are built here.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/** Builds the player's renderers with its default settings. */
open class DefaultRenderersFactory(private val context: Context) {
  /** The factory that the renderers' codec adapters come from. */
  protected val codecAdapterFactory: MediaCodecAdapter.Factory = MediaCodecAdapter.Factory.DEFAULT

  /** The player's call for its renderers. */
  fun createRenderers(eventHandler: Handler, videoRendererEventListener: VideoRendererEventListener): Array<Renderer> {
    // The library's createRenderers also takes audio, text and metadata outputs; this one takes
    // only the video arguments.
    val out = ArrayList<Renderer>()
    buildVideoRenderers(
      context,
      EXTENSION_RENDERER_MODE_OFF,
      MediaCodecSelector.DEFAULT,
      false,
      eventHandler,
      videoRendererEventListener,
      DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS,
      out
    )
    return out.toTypedArray()
  }

  /** Adds the video renderers to [out]. */
  open fun buildVideoRenderers(
    context: Context,
    extensionRendererMode: Int,
    mediaCodecSelector: MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: Handler,
    eventListener: VideoRendererEventListener,
    allowedVideoJoiningTimeMs: Long,
    out: ArrayList<Renderer>
  ) {
    out.add(
      MediaCodecVideoRenderer(
        MediaCodecVideoRenderer.Builder(context)
          .setCodecAdapterFactory(codecAdapterFactory)
          .setMediaCodecSelector(mediaCodecSelector)
          .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
          .setEnableDecoderFallback(enableDecoderFallback)
          .setEventHandler(eventHandler)
          .setEventListener(eventListener)
          .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
      )
    )
  }

  companion object {
    const val EXTENSION_RENDERER_MODE_OFF = 0
    const val DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5000L
    const val MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50
  }
}
