// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves.
package androidx.media3.exoplayer.video

/** Told of a video renderer's events by the player. */
interface VideoRendererEventListener
