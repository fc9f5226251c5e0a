package io.gallero.sdk

import android.content.Context

import io.gallero.sdk.barcode.GalleroBarcodeDetector
import io.gallero.sdk.barcode.GoogleVisionBarcodeDetector

/**
 * The SDK object that an app builds. It gives the SDK's frame handlers what they work with.
 */
class GalleroSDK(private val context: Context) {

    fun createBarcodeDetector(): GalleroBarcodeDetector = GoogleVisionBarcodeDetector(context)
}
