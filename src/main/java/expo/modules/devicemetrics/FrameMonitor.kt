package expo.modules.devicemetrics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.WindowManager

/**
 * Counts rendered and dropped frames using `Choreographer`, delivering an aggregated window on
 * `drain`.
 *
 * - `start`/`stop` are dispatched to the main thread (where `Choreographer` lives) and are
 *   idempotent.
 * - `drain` returns the frames/drops accumulated since the last drain plus the elapsed window, then
 *   resets so successive windows don't double-count.
 *
 * Dropped frames are estimated: when the gap between consecutive frame callbacks exceeds ~1.5× the
 * expected frame interval at the device refresh rate, the extra intervals are counted as dropped.
 */
class FrameMonitor(private val context: Context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val lock = Any()

  private var running = false
  private var windowStartNanos = 0L
  private var lastFrameNanos = 0L
  private var frames = 0L
  private var dropped = 0L

  private val refreshRate: Float by lazy {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @Suppress("DEPRECATION")
    val rate = wm.defaultDisplay.refreshRate
    // Falls back to 60 when the display reports 1 Hz or less, so the expected interval stays
    // finite.
    if (rate > 1f) rate else 60f
  }

  private val callback = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      synchronized(lock) {
        if (!running) return
        // The first frame after start has no predecessor, so only the time is recorded and no gap
        // is measured.
        if (lastFrameNanos > 0) {
          val expectedIntervalNanos = 1_000_000_000.0 / refreshRate
          val interval = (frameTimeNanos - lastFrameNanos).toDouble()
          if (interval > expectedIntervalNanos * 1.5) {
            // Each whole expected interval in the gap beyond the first counts as dropped. At 60 Hz
            // (about 16.67 ms), a 50 ms gap gives 3 intervals, so 2 dropped. Gaps up to 25 ms
            // count none.
            dropped += (interval / expectedIntervalNanos).toLong() - 1
          }
        }
        lastFrameNanos = frameTimeNanos
        frames += 1
      }
      // Re-enqueue to keep counting indefinitely until stop() removes us.
      Choreographer.getInstance().postFrameCallback(this)
    }
  }

  fun start() {
    mainHandler.post {
      synchronized(lock) {
        // A repeat start keeps the current counters and posts no second callback.
        if (running) return@post
        running = true
        lastFrameNanos = 0L
        frames = 0L
        dropped = 0L
        windowStartNanos = System.nanoTime()
      }
      Choreographer.getInstance().postFrameCallback(callback)
    }
  }

  fun stop() {
    mainHandler.post {
      // Clearing the flag under the lock makes an already queued callback return without counting
      // or re-posting.
      synchronized(lock) { running = false }
      Choreographer.getInstance().removeFrameCallback(callback)
    }
  }

  /**
   * Returns the aggregated window since the last drain and resets the counters. Safe to call from
   * any thread.
   */
  fun drain(): Map<String, Any?> = synchronized(lock) {
    val now = System.nanoTime()
    val windowMs = (now - windowStartNanos) / 1_000_000.0
    // Null when stopped or when the window has zero length, which avoids dividing by zero.
    val fps = if (running && windowMs > 0) frames * 1000.0 / windowMs else null

    val data = mapOf(
      "running" to running,
      "fps" to fps,
      "dropped" to dropped.toDouble(),
      "refreshRate" to refreshRate.toDouble(),
      "windowMs" to windowMs
    )

    frames = 0L
    dropped = 0L
    // The next window starts at the same instant this one ended, so no time falls between windows.
    windowStartNanos = now

    data
  }
}
