package expo.modules.video.player

import android.os.Build
import android.util.Log

import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

import java.util.LinkedHashSet

/**
 * [MediaCodecVideoRenderer] that always reports the codec as needing the set-output-surface
 * workaround, logging each codec name once.
 */
internal class FireTvVideoRenderer(builder: MediaCodecVideoRenderer.Builder) : MediaCodecVideoRenderer(builder) {

  /**
   * Returns true for every codec name, so the workaround always applies for this renderer.
   */
  override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean {
    logOnce(name)
    return true
  }

  companion object {
    /** Codec names already logged, so each is logged once per process. */
    private val logged = LinkedHashSet<String>()

    /**
     * The set is shared by all instances, and the lock makes check-and-log atomic across threads.
     */
    private fun logOnce(name: String) {
      synchronized(logged) { if (logged.add(name)) Log.i(
        "FgrVideoRenderer",
        "setOutputSurface workaround enabled for $name (${Build.MODEL})"
      ) }
    }
  }
}
