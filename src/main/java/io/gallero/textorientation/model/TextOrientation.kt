package io.gallero.textorientation.model

/**
 * The clockwise rotation in degrees at which the text of an image stands.
 */
enum class TextOrientation {
    TEXT_ORIENTATION_NOTRECOGNIZED,
    TEXT_ORIENTATION_0,
    TEXT_ORIENTATION_90,
    TEXT_ORIENTATION_180,
    TEXT_ORIENTATION_270
}
