// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: a video renderer that
// decodes through a codec. It renders nothing; it keeps its settings and decides, as the player's
// renderer does, how an output surface change is taken.
package androidx.media3.exoplayer.video

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** A video renderer built from its [builder]'s settings. */
open class MediaCodecVideoRenderer(val builder: Builder) : Renderer {

  /** The settings of a renderer; each setter returns the builder. */
  class Builder(val context: Context) {
    var codecAdapterFactory: MediaCodecAdapter.Factory? = null
      private set
    var mediaCodecSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT
      private set
    var allowedJoiningTimeMs = 0L
      private set
    var enableDecoderFallback = false
      private set
    var eventHandler: Handler? = null
      private set
    var eventListener: VideoRendererEventListener? = null
      private set
    var maxDroppedFramesToNotify = 0
      private set

    fun setCodecAdapterFactory(factory: MediaCodecAdapter.Factory) = apply { codecAdapterFactory = factory }
    fun setMediaCodecSelector(selector: MediaCodecSelector) = apply { mediaCodecSelector = selector }
    fun setAllowedJoiningTimeMs(timeMs: Long) = apply { allowedJoiningTimeMs = timeMs }
    fun setEnableDecoderFallback(enable: Boolean) = apply { enableDecoderFallback = enable }
    fun setEventHandler(handler: Handler) = apply { eventHandler = handler }
    fun setEventListener(listener: VideoRendererEventListener) = apply { eventListener = listener }
    fun setMaxDroppedFramesToNotify(count: Int) = apply { maxDroppedFramesToNotify = count }
  }

  /**
   * The output surface changed while the codec [codecName] is open. Returns true when the codec
   * was re-created for the new surface, false when the surface was switched in place.
   */
  fun onOutputSurfaceChanged(codecName: String): Boolean = codecNeedsSetOutputSurfaceWorkaround(codecName)

  /** Whether the codec [name] fails to switch its output surface in place. */
  protected open fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean = false
}
