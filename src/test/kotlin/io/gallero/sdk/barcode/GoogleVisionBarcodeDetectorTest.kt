/*
 * Checks GoogleVisionBarcodeDetector on synthetic 640 x 480 NV21 frames. It covers what the
 * detector decodes, and that a finder rectangle must hold the whole code and is turned with the
 * camera orientation. It also checks that the format filter and the scan switch suppress results,
 * and that decoding throws without a licence.
 */
package io.gallero.sdk.barcode

import android.graphics.Rect
import com.google.zxing.BarcodeFormat as ZXingFormat
import io.gallero.sdk.FRAME_HEIGHT
import io.gallero.sdk.FRAME_WIDTH
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.nv21Frame
import io.gallero.sdk.setLicenseActive
import net.doo.snap.c.SapSingleton
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GoogleVisionBarcodeDetectorTest {

    private val detector = GoogleVisionBarcodeDetector(RuntimeEnvironment.getApplication())
    /**
     * nv21Frame's defaults put the 200 px code at left 300, top 100. So it spans 300..500 by
     * 100..300, which is the box the result-point check uses.
     */
    private val qrFrame = nv21Frame("https://gallero.io/qr", ZXingFormat.QR_CODE)
    private val code128Frame = nv21Frame("GALLERO-128", ZXingFormat.CODE_128)

    private fun decode(frame: ByteArray) = detector.decodeWithState(frame, FRAME_WIDTH, FRAME_HEIGHT, 0)

    private fun licensed() = setLicenseActive(SapSingleton.getInstance(), true)

    /**
     * Each test object gets a new detector, but the licence flag in SapSingleton survives between
     * tests. So the flag is cleared after each one.
     */
    @After
    fun unlicense() = setLicenseActive(SapSingleton.getInstance(), false)

    @Test
    fun decodesTheBarcodeOfAFrame() {
        licensed()
        val qr = decode(qrFrame)!!
        assertEquals("https://gallero.io/qr", qr.text)
        assertArrayEquals("https://gallero.io/qr".toByteArray(), qr.rawBytes)
        assertEquals(BarcodeFormat.QR_CODE, qr.barcodeFormat)
        assertTrue(qr.resultPoints.size >= 3)
        assertTrue(qr.resultPoints.all { it.x in 300f..500f && it.y in 100f..300f })
        assertEquals(BarcodeFormat.CODE_128, decode(code128Frame)!!.barcodeFormat)
        // A frame of zero bytes holds no barcode, so it yields null rather than an error result.
        assertNull(decode(ByteArray(FRAME_WIDTH * FRAME_HEIGHT * 3 / 2)))
    }

    @Test
    fun findsOnlyBarcodesWhollyInsideTheFinder() {
        licensed()
        assertEquals("https://gallero.io/qr", detector.decodeWithState(qrFrame, FRAME_WIDTH, FRAME_HEIGHT, 0, Rect(280, 80, 520, 320))?.text)
        assertNull(detector.decodeWithState(qrFrame, FRAME_WIDTH, FRAME_HEIGHT, 0, Rect(400, 80, 640, 320)))
        // At 90 degrees the finder is mapped into the frame as Rect(280, 80, 520, 320).
        val portraitFinder = Rect(160, 280, 400, 520)
        // At 90 degrees, frame x is view y and frame y is 480 minus view x. That turns view
        // 160..400 by 280..520 into frame 280..520 by 80..320.
        assertEquals("https://gallero.io/qr", detector.decodeWithState(qrFrame, FRAME_WIDTH, FRAME_HEIGHT, 90, portraitFinder)?.text)
        // Unturned, the same rect covers only frame x 160..400, which cuts off most of the code.
        assertNull(detector.decodeWithState(qrFrame, FRAME_WIDTH, FRAME_HEIGHT, 0, portraitFinder))
    }

    @Test
    fun theFilterAndTheSwitchRestrictDecoding() {
        licensed()
        detector.setBarcodeFormatsFilter(listOf(BarcodeFormat.CODE_128))
        assertNull(decode(qrFrame))
        assertEquals("GALLERO-128", decode(code128Frame)?.text)
        detector.setBarcodeFormatsFilter(emptyList())
        assertEquals(BarcodeFormat.QR_CODE, decode(qrFrame)?.barcodeFormat)

        detector.enableBarcodeScan(false)
        assertNull(decode(qrFrame))
        detector.enableBarcodeScan(true)
        assertEquals(BarcodeFormat.QR_CODE, decode(qrFrame)?.barcodeFormat)
    }

    @Test
    fun withoutALicenceDecodingThrows() {
        // There is no licensed() call here, so the flag is still off from the reset.
        assertThrows(RuntimeException::class.java) { decode(qrFrame) }
    }
}
