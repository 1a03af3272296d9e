/*
 * Turns local video files into JPEG poster frames and probes their dimensions, for calls from
 * JavaScript. Each extract call normalizes both paths, then hands a decode strategy to
 * extractFrame. extractFrame owns one MediaMetadataRetriever for the whole call, uprights the
 * returned Bitmap, writes it as a JPEG and releases everything. Each strategy tries several decode
 * routes in a fixed order and appends one label per failed route to a shared list, which ends up
 * in the error message if none works. The last-frame strategy first runs its own MediaExtractor
 * and MediaCodec pipeline, separate from the retriever. Bitmaps that are replaced by scaling or
 * rotation are recycled as soon as the replacement exists.
 */
package expo.modules.videoframes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.SystemClock

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Extracts poster frames from local video files into JPEG files, using
 * [MediaMetadataRetriever] and, for the last frame, a raw [MediaCodec] decode.
 *
 * `extractFirstFrame` seeks to 0 and returns the closest keyframe.
 * `extractLastFrame` decodes to the end of the stream first and falls back to
 * retriever seeks near the end.
 */
class VideoFramesModule : Module() {
  /**
   * Registers the module under the name VideoFrames. The two extract functions differ only in the
   * strategy lambda they pass to extractFrame.
   */
  override fun definition() = ModuleDefinition {
    Name("VideoFrames")

    // Turns a `file://` URI into a plain path; anything else is passed through.
    fun toFilePath(pathOrUri: String): String =
      if (pathOrUri.startsWith("file://")) Uri.parse(pathOrUri).path ?: pathOrUri else pathOrUri

    AsyncFunction("extractFirstFrame") { inPath: String, outPath: String, maxWidth: Int, maxHeight: Int ->
      val src = toFilePath(inPath)
      val out = toFilePath(outPath)
      // Returns true on success. Any failure surfaces as an exception thrown from extractFrame,
      // which rejects the JavaScript promise.
      extractFrame(src, out) { retriever, failures ->
        decodeFirstFrame(retriever, maxWidth, maxHeight, failures)
      }
    }

    AsyncFunction("extractLastFrame") { inPath: String, outPath: String, maxWidth: Int, maxHeight: Int ->
      val src = toFilePath(inPath)
      val out = toFilePath(outPath)
      // The source path is passed on as well, because the codec route opens its own MediaExtractor
      // instead of reusing the retriever.
      extractFrame(src, out) { retriever, failures ->
        decodeLastFrame(src, retriever, maxWidth, maxHeight, failures)
      }
    }

    // Cheap dimension probe — reads container metadata only, no frame
    // decode. Returns null when dimensions can't be determined.
    AsyncFunction("getVideoInfo") { inPath: String ->
      videoInfo(toFilePath(inPath))
    }
  }

  /**
   * Width/height/mime of [srcPath], or null if the container can't be opened
   * or reports no usable dimensions. No decode.
   */
  private fun videoInfo(srcPath: String): Map<String, Any?>? {
    // The retriever is released in the finally block on every path, including the early null
    // returns.
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(srcPath)
      val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
      val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
      // A missing, non-numeric, zero or negative dimension makes the whole result null. The mime
      // entry, by contrast, may be null inside a non-null map.
      if (w == null || h == null || w <= 0 || h <= 0) {
        null
      } else {
        mapOf(
          "width" to w,
          "height" to h,
          "mime" to retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        )
      }
    } catch (e: Exception) {
      // Any failure to open or read the container yields null rather than an error.
      null
    } finally {
      retriever.release()
    }
  }

  /**
   * Decodes with the given strategy, uprights the frame and writes it to outPath as a quality-85
   * JPEG. It either returns true or throws FrameExtractionException.
   */
  private fun extractFrame(
    srcPath: String,
    outPath: String,
    decode: (MediaMetadataRetriever, MutableList<String>) -> Bitmap?
  ): Boolean {
    val src = File(srcPath)
    // Rejects a missing or zero-length source before any retriever is created.
    if (!src.isFile || src.length() <= 0L) {
      throw FrameExtractionException("Source missing or empty: $srcPath")
    }
    val retriever = MediaMetadataRetriever()
    var bitmap: Bitmap? = null
    try {
      retriever.setDataSource(srcPath)
      val failures = mutableListOf<String>()
      // A null bitmap becomes an exception whose text combines the source metadata with every
      // failure label the strategy recorded.
      bitmap = decode(retriever, failures)
        ?: throw FrameExtractionException("No frame decoded (${describe(retriever)}). Tried: ${failures.joinToString("; ")}")
      val upright = uprightFor(retriever, bitmap)
      if (upright !== bitmap) {
        // The pre-rotation bitmap is recycled here. The finally block then recycles whichever
        // bitmap the variable holds at that point.
        bitmap.recycle()
        bitmap = upright
      }

      // Compress to a temp file, then rename it into place.
      val tmp = File("$outPath.tmp")
      // use closes the stream even if compress throws, so the temp file is never left open.
      val compressed = tmp.outputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
      }
      if (!compressed) {
        tmp.delete()
        throw FrameExtractionException("JPEG encode failed for ${bitmap.width}x${bitmap.height}")
      }
      val final = File(outPath)
      // Any previous poster is deleted first so that renameTo moves the temp file onto a free
      // name.
      if (final.exists()) {
        final.delete()
      }
      if (!tmp.renameTo(final)) {
        tmp.delete()
        throw FrameExtractionException("Could not move poster into place: $outPath")
      }
      return true
    } finally {
      bitmap?.recycle()
      retriever.release()
    }
  }

  private fun decodeFirstFrame(
    retriever: MediaMetadataRetriever,
    maxWidth: Int,
    maxHeight: Int,
    failures: MutableList<String>
  ): Bitmap? {
    // Seeking to time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start rather
    // than decoding to an exact time.
    val keyFrame = MediaMetadataRetriever.OPTION_CLOSEST_SYNC

    // Routes in order: a scaled frame (API 27+), a full frame at 0, then frame index 0 (API 28+).
    // The scaled route already respects the bounds, so only the later routes go through scaleDown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      val scaled = try {
        retriever.getScaledFrameAtTime(0L, keyFrame, maxWidth, maxHeight).also {
          if (it == null) failures.add("scaled@0: null")
        }
      } catch (e: Exception) {
        failures.add("scaled@0: ${e.javaClass.simpleName}: ${e.message}")
        null
      }
      if (scaled != null) return scaled
    }

    val full = try {
      retriever.getFrameAtTime(0L, keyFrame).also {
        if (it == null) failures.add("full@0: null")
      }
    } catch (e: Exception) {
      failures.add("full@0: ${e.javaClass.simpleName}: ${e.message}")
      null
    }
    if (full != null) return scaleDown(full, maxWidth, maxHeight)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val indexed = try {
        retriever.getFrameAtIndex(0).also {
          if (it == null) failures.add("index0: null")
        }
      } catch (e: Exception) {
        failures.add("index0: ${e.javaClass.simpleName}: ${e.message}")
        null
      }
      if (indexed != null) return scaleDown(indexed, maxWidth, maxHeight)
    }

    return null
  }

  private fun decodeLastFrame(
    srcPath: String,
    retriever: MediaMetadataRetriever,
    maxWidth: Int,
    maxHeight: Int,
    failures: MutableList<String>
  ): Bitmap? {
    // Decode to end of stream first; fall back to retriever seeks near the end.
    decodeLastFrameWithCodec(srcPath, maxWidth, maxHeight, failures)?.let { return it }

    // Duration metadata is in milliseconds; a missing or non-numeric value skips both time-based
    // seeks.
    val duration =
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    if (duration != null && duration > 0) {
      // Duration is in ms; aim 1 ms before the reported end, in us.
      val timeUs = (duration * 1000 - 1000).coerceAtLeast(0L)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        val scaled = try {
          retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, maxWidth, maxHeight).also {
            if (it == null) failures.add("scaled@end: null")
          }
        } catch (e: Exception) {
          failures.add("scaled@end: ${e.javaClass.simpleName}: ${e.message}")
          null
        }
        if (scaled != null) return scaled
      }
      val full = try {
        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST).also {
          if (it == null) failures.add("full@end: null")
        }
      } catch (e: Exception) {
        failures.add("full@end: ${e.javaClass.simpleName}: ${e.message}")
        null
      }
      if (full != null) return scaleDown(full, maxWidth, maxHeight)
    } else {
      failures.add("time: no duration")
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The last index is frameCount − 1; for 300 frames that is index 299.
      val frameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toIntOrNull()
      if (frameCount != null && frameCount > 0) {
        val indexed = try {
          retriever.getFrameAtIndex(frameCount - 1).also {
            if (it == null) failures.add("index${frameCount - 1}: null")
          }
        } catch (e: Exception) {
          failures.add("index${frameCount - 1}: ${e.javaClass.simpleName}: ${e.message}")
          null
        }
        if (indexed != null) return scaleDown(indexed, maxWidth, maxHeight)
      } else {
        failures.add("index: no frame count")
      }
    }

    return null
  }

  /**
   * Names of the decoders for [mimeType], software-only ones first.
   */
  private fun decodersFor(mimeType: String): List<String> {
    val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    // sortedBy is stable, so the codec list's own order is kept within the software group and
    // within the hardware group.
    return list.codecInfos
      .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mimeType, ignoreCase = true) } }
      .sortedBy { if (it.isSoftware()) 0 else 1 }
      .map { it.name }
  }

  private fun MediaCodecInfo.isSoftware(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      isSoftwareOnly
    } else {
      // Before API 29 there is no isSoftwareOnly flag, so software codecs are recognized by these
      // name prefixes.
      name.startsWith("OMX.google.") || name.startsWith("c2.android.")
    }

  /**
   * Decodes the video track from its last sync sample to the end of the
   * stream with a raw [MediaCodec] and keeps the final frame. At most two
   * decoders are tried.
   */
  private fun decodeLastFrameWithCodec(
    srcPath: String,
    maxWidth: Int,
    maxHeight: Int,
    failures: MutableList<String>
  ): Bitmap? {
    val extractor = MediaExtractor()
    try {
      val format: MediaFormat
      val decoderNames: List<String>
      val durationUs: Long
      try {
        extractor.setDataSource(srcPath)
        // Picks the first track whose mime starts with video/; other tracks stay unselected and
        // are never read.
        val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
          extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        }
        if (trackIndex == null) {
          failures.add("codec: no video track")
          return null
        }
        extractor.selectTrack(trackIndex)
        format = extractor.getTrackFormat(trackIndex)
        // The non-null assertion holds because the track was chosen by having a video/ mime.
        val mimeType = format.getString(MediaFormat.KEY_MIME)!!
        // Without a duration the seek goes to 0, so the whole track is decoded to reach the end.
        durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        decoderNames = decodersFor(mimeType).take(2)
      } catch (e: Exception) {
        failures.add("codec: ${e.javaClass.simpleName}: ${e.message}")
        return null
      }
      // Tries the decoders in order and stops at the first non-null bitmap; if every decoder
      // fails, the result is null.
      return decoderNames.firstNotNullOfOrNull { decoderName ->
        try {
          // Seek again for every decoder attempt: a previous attempt leaves
          // the extractor wherever its decode stopped.
          try {
            extractor.seekTo(durationUs.coerceAtLeast(0L), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
          } catch (e: Exception) {
            failures.add("codec: ${e.javaClass.simpleName}: ${e.message}")
            // This return leaves decodeLastFrameWithCodec itself, because the lambda is inline. A
            // failed seek therefore skips any remaining decoders.
            return null
          }
          // Both a null frame from decodeToEnd and a thrown exception record a label and let the
          // next decoder run.
          decodeToEnd(decoderName, format, extractor)?.let { scaleDown(it, maxWidth, maxHeight) }
            ?: run {
              failures.add("codec($decoderName): no frame")
              null
            }
        } catch (e: Exception) {
          failures.add("codec($decoderName): ${e.javaClass.simpleName}: ${e.message}")
          null
        }
      }
    } finally {
      extractor.release()
    }
  }

  private fun decodeToEnd(decoderName: String, trackFormat: MediaFormat, extractor: MediaExtractor): Bitmap? {
    val format = MediaFormat(trackFormat).apply {
      // Requesting the flexible YUV 4:2:0 color format lets getOutputImage return a YUV_420_888
      // image that toBitmap can read.
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
    }
    val codec = MediaCodec.createByCodecName(decoderName)
    try {
      codec.configure(format, null, null, 0)
      codec.start()
      val info = MediaCodec.BufferInfo()
      // Bounds a codec that never signals end of stream.
      val deadlineMs = SystemClock.elapsedRealtime() + 15_000
      var inputDone = false
      var outputDone = false
      // Only one output buffer is held at a time: the latest non-empty one,
      // released as soon as a newer one arrives.
      var outIndex = -1
      while (!outputDone && SystemClock.elapsedRealtime() < deadlineMs) {
        if (!inputDone) {
          // Waits at most 10 ms for an input buffer (10_000 µs). On timeout it moves on to
          // draining output instead of blocking.
          val inputIndex = codec.dequeueInputBuffer(10_000)
          if (inputIndex >= 0) {
            val inputBuffer = codec.getInputBuffer(inputIndex)!!
            val size = extractor.readSampleData(inputBuffer, 0)
            if (size < 0) {
              // No more samples: signal end of stream with an empty buffer.
              codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputDone = true
            } else {
              // The sample's own timestamp becomes the presentation time; advance then moves the
              // extractor to the next sample.
              codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
              extractor.advance()
            }
          }
        }
        val outStatus = codec.dequeueOutputBuffer(info, 10_000)
        // Negative statuses, such as try-again or an output-format change, are ignored and the
        // loop continues.
        if (outStatus >= 0) {
          if (info.size > 0) {
            if (outIndex >= 0) codec.releaseOutputBuffer(outIndex, false)
            outIndex = outStatus
          } else {
            codec.releaseOutputBuffer(outStatus, false)
          }
          // The end-of-stream flag often arrives on an empty buffer. That buffer is released
          // above, and outIndex still points at the last real frame.
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
        }
      }
      // A timeout, or a stream that produced no non-empty output, yields null.
      if (!outputDone || outIndex < 0) return null
      val image = codec.getOutputImage(outIndex) ?: return null
      // use closes the Image after conversion, whatever toBitmap returns.
      return image.use(::toBitmap)
    } finally {
      try {
        codec.stop()
      } catch (e: Exception) {
        // stop() can throw if the codec is in an error state; release() below
        // still has to run.
      }
      codec.release()
    }
  }

  /**
   * YUV_420_888 image -> Bitmap, by copying the cropped planes into an NV21
   * buffer and going through an in-memory JPEG.
   */
  private fun toBitmap(image: Image): Bitmap? {
    if (image.format != ImageFormat.YUV_420_888) return null
    val crop = image.cropRect
    // Clearing the low bit makes both sides even for 4:2:0 chroma; a 1081-wide crop becomes 1080.
    val width = crop.width() and 1.inv()
    val height = crop.height() and 1.inv()
    if (width <= 0 || height <= 0) return null
    // NV21: the full Y plane, then interleaved V/U at half resolution.
    val nv21 = ByteArray(width * height * 3 / 2)
    // YUV_420_888 has exactly three planes, in Y, U, V order.
    val (yPlane, uPlane, vPlane) = image.planes
    val yBuffer = yPlane.buffer
    var outIndex = 0
    for (row in 0 until height) {
      // Each byte offset uses rowStride and pixelStride, so row padding and interleaved layouts
      // are both read correctly.
      val yBase = (crop.top + row) * yPlane.rowStride + crop.left * yPlane.pixelStride
      for (col in 0 until width) {
        nv21[outIndex++] = yBuffer[yBase + yPlane.pixelStride * col]
      }
    }
    val uBuffer = uPlane.buffer
    val vBuffer = vPlane.buffer
    for (row in 0 until height / 2) {
      // Chroma has half resolution, so the crop offset is halved too; crop.top 10 starts at chroma
      // row 5.
      val chromaRow = crop.top / 2 + row
      for (col in 0 until width / 2) {
        val chromaCol = crop.left / 2 + col
        // V is written before U because NV21 interleaves as VU.
        nv21[outIndex++] = vBuffer[vPlane.rowStride * chromaRow + vPlane.pixelStride * chromaCol]
        nv21[outIndex++] = uBuffer[uPlane.rowStride * chromaRow + chromaCol * uPlane.pixelStride]
      }
    }
    val jpeg = ByteArrayOutputStream()
    // The NV21 data is encoded to an in-memory JPEG at quality 95 and then decoded back into a
    // Bitmap.
    if (!YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 95, jpeg)) {
      return null
    }
    val bytes = jpeg.toByteArray()
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }

  /**
   * Exceptions are swallowed so that building the error message cannot replace the original
   * failure.
   */
  private fun describeMeta(retriever: MediaMetadataRetriever, key: Int): String? =
    try {
      retriever.extractMetadata(key)
    } catch (e: Exception) {
      null
    }

  // One-line summary of the source's metadata for error messages.
  private fun describe(retriever: MediaMetadataRetriever): String {
    val w = describeMeta(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "?"
    val h = describeMeta(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "?"
    val mime = describeMeta(retriever, MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "?"
    val bitrate = describeMeta(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE) ?: "?"
    val rotation = describeMeta(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: "?"
    return "${w}x${h} $mime bitrate=$bitrate rotation=$rotation"
  }

  /**
   * Rotates [frame] by the reported 90/270 rotation, but only when the decoded
   * frame still has the same orientation as the stored (unrotated) video
   * dimensions, i.e. the rotation has not been applied yet.
   */
  private fun uprightFor(retriever: MediaMetadataRetriever, frame: Bitmap): Bitmap {
    val reported =
      retriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        ?.toIntOrNull()
    // Normalizes into 0–359, so −90 becomes ((−90 % 360) + 360) % 360 = 270.
    val degrees = reported?.let { ((it % 360) + 360) % 360 } ?: 0
    if (degrees == 90 || degrees == 270) {
      val srcW =
        retriever
          .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
          ?.toIntOrNull()
      val srcH =
        retriever
          .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
          ?.toIntOrNull()
      // Square stored sizes and square frames show no orientation, so they are never rotated.
      if (srcW != null && srcH != null && srcW != srcH && frame.width != frame.height) {
        val declaredPortrait = srcH > srcW
        val decodedPortrait = frame.height > frame.width
        // Example: stored 1920×1080 with rotation 90 and a decoded 1920×1080 frame gives two
        // landscapes, so the frame is rotated to 1080×1920. A decoded 1080×1920 frame was already
        // turned and is returned as is.
        if (declaredPortrait == decodedPortrait) {
          val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
          return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
        }
      }
    }
    return frame
  }

  private fun scaleDown(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
    // Uses the tighter of the two ratios. For 4000×3000 with bounds 1000×1000 the ratio is
    // min(0.25, 0.333) = 0.25, giving 1000×750.
    val widthRatio = maxWidth.toFloat() / bitmap.width
    val heightRatio = maxHeight.toFloat() / bitmap.height
    val ratio = minOf(widthRatio, heightRatio)
    // Never upscales: frames already within the bounds come back unchanged.
    if (ratio >= 1f) return bitmap
    val scaled = Bitmap.createScaledBitmap(
      bitmap,
      (bitmap.width * ratio).toInt().coerceAtLeast(1),
      (bitmap.height * ratio).toInt().coerceAtLeast(1),
      true
    )
    // The source is recycled only when a new bitmap was actually created.
    if (scaled !== bitmap) bitmap.recycle()
    return scaled
  }
}
