/*
 * Declares an Expo CodedException subtype built from a message alone.
 */
package expo.modules.videoframes

import expo.modules.kotlin.exception.CodedException

/**
 * The message passes unchanged to CodedException's message-only constructor.
 */
class FrameExtractionException(message: String) : CodedException(message)
