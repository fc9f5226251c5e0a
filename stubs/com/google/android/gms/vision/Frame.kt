/*
 * Stand-in for Google's Vision Frame, which no registry serves: the image that the stand-in
 * BarcodeDetector reads.
 */
package com.google.android.gms.vision

import java.nio.ByteBuffer

class Frame private constructor(val imageData: ByteBuffer, val width: Int, val height: Int) {

    class Builder {
        private var frame: Frame? = null

        /**
         * NV21, NV16 and YV12 all begin with the luminance plane, the only one that is read, so
         * the format is not kept.
         */
        fun setImageData(data: ByteBuffer, width: Int, height: Int, format: Int): Builder =
            apply { frame = Frame(data, width, height) }

        fun build(): Frame = frame!!
    }
}
