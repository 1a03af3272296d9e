// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: a renderer of the player.
package androidx.media3.exoplayer

/** Something the player renders a track with. */
interface Renderer
