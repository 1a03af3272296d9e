// Stand-in for androidx.media3 (ExoPlayer), which no registry here serves: how a renderer picks
// its codec.
package androidx.media3.exoplayer.mediacodec

/** Chooses the decoders that a renderer may use. */
interface MediaCodecSelector {
  /**
   * Unlike the library's interface, this one declares no getDecoderInfos, so DEFAULT selects
   * nothing.
   */
  companion object {
    /** The selector that the player uses unless told otherwise. */
    @JvmField
    val DEFAULT = object : MediaCodecSelector {}
  }
}

/** A codec as the renderer drives it. */
interface MediaCodecAdapter {
  /** Creates the adapters that a renderer drives its codecs through. */
  interface Factory {
    companion object {
      @JvmField
      val DEFAULT = object : Factory {}
    }
  }
}
