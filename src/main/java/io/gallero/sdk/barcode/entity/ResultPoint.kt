package io.gallero.sdk.barcode.entity

/**
 * A corner of a barcode, in frame pixels.
 */
data class ResultPoint(val x: Float, val y: Float)
