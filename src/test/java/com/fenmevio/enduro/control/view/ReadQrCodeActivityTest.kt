/*
 * Tests the reader screen under Robolectric: the permission flow, the camera binding, and the path
 * from one frame to the returned value. frame builds an ImageProxy by hand whose plane holds a QR
 * code drawn by zxing. analyze feeds that frame to a QrCodeAnalyzer built the way the activity
 * builds it, then reads the rectangle the overlay keeps. framesClosed counts close calls on those
 * frames, and analyze resets it after each frame.
 */
package com.fenmevio.enduro.control.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.os.Looper
import android.util.Size
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.fenmevio.enduro.control.analyzer.QrCodeAnalyzer
import com.fenmevio.enduro.control.team.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.lang.reflect.Proxy
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ReadQrCodeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var framesClosed = 0

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a back-facing camera with the shadow CameraManager so that CameraX finds a device
     * for DEFAULT_BACK_CAMERA. Each of the three formats gets the same four output sizes, twelve
     * entries in all.
     */
    private fun addBackCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            )
            val map = StreamConfigurationMapBuilder.newBuilder()
            for (format in intArrayOf(0x23, 0x21, 0x22))
                for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240)))
                    map.addOutputSize(format, size)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** A camera frame whose Y plane holds a QR code of [text], or nothing. */
    private fun frame(text: String?): ImageProxy {
        val size = 300
        // Twenty bytes of padding per row, so a reader that stepped by width instead of rowStride
        // would read skewed rows.
        val rowStride = size + 20
        // The byte -1 is 0xFF, full luminance, so the frame starts out all white.
        val luminance = ByteArray(rowStride * size) { -1 }
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            // Dark modules become 0 at y * rowStride + x; for example, pixel (5, 2) lands at 2 *
            // 320 + 5 = 645.
            for (y in 0 until size) for (x in 0 until size) if (matrix[x, y]) luminance[y * rowStride + x] = 0
        }
        val plane = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = size
            override fun getHeight() = size
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            // Only the Y plane is given, because InputImage.fromMediaImage reads only planes[0].
            override fun getPlanes() = arrayOf<Plane>(plane)
            override fun close() {}
        }
        // A rotation of 90 makes the box be mapped as (height - y, x): a code point at (100, 40)
        // in this 300-pixel frame is drawn at (260, 100).
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, method, _ ->
            if (method.name == "getRotationDegrees") 90 else null
        }
        // getImage and getImageInfo feed the analyzer, and close is counted so the test can check
        // when and how often the frame is released.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getImage" -> image
                "getImageInfo" -> info
                "close" -> { framesClosed++; null }
                else -> null
            }
        } as ImageProxy
    }

    /** Hands a frame to a QrCodeAnalyzer made as the activity makes it; returns the box drawn. */
    private fun analyze(activity: ReadQrCodeActivity, text: String?): RectF {
        // Child 0 of the content view is the inflated FrameLayout; inside it, child 0 is the
        // preview and child 1 is the box that onCreate added.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val preview = root.getChildAt(0) as PreviewView
        val box = root.getChildAt(1) as BarcodeBoxView
        QrCodeAnalyzer(activity, box, preview.width.toFloat(), preview.height.toFloat(), activity).analyze(frame(text))
        // The frame must stay open until the scan result arrives through the main looper, and must
        // then be closed exactly once.
        assertEquals("closed while the scan runs", 0, framesClosed)
        idle()
        assertEquals(1, framesClosed)
        framesClosed = 0
        // The overlay's private mRect is read by reflection; an empty rectangle means no box is
        // drawn.
        return BarcodeBoxView::class.java.getDeclaredField("mRect").apply { isAccessible = true }.get(box) as RectF
    }

    @Test
    fun showsTheBackCameraWhenAllowed() {
        addBackCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ReadQrCodeActivity::class.java).setup().get()
        val preview = activity.findViewById<PreviewView>(R.id.previewView)
        // CameraX starts on its own threads, so the test polls for up to ten seconds of wall time
        // and runs main-thread listeners between sleeps.
        val end = System.currentTimeMillis() + 10_000
        while (preview.childCount == 0 && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
        // Shuts down the process-wide camera provider that the activity set up, before the
        // assertion is made.
        ProcessCameraProvider.shutdown().get()
        // The preview adds a SurfaceView child once its surface is requested, which shows the
        // preview was bound to the camera.
        assertTrue(preview.getChildAt(0) is SurfaceView)
    }

    @Test
    fun readCodeConfiguresTheTeam() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btReadQrCode).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The reader is started with the very intent that MainActivity launched, so its result can
        // be passed back to MainActivity.
        val reader = Robolectric.buildActivity(ReadQrCodeActivity::class.java, request.intent).setup().get()

        // A code wrapped in ## is returned without the wrapping, as the check on the returned
        // value two lines below shows.
        assertFalse(analyze(reader, "##12**Falcons##").isEmpty)
        assertTrue(reader.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
        assertEquals("12**Falcons", shadowOf(reader).resultIntent.getStringExtra(ReadQrCodeActivity.QR_CODE_VALUE))

        // Passing the reader's result back to MainActivity stores the first value as the
        // configuration, which fills in the team name.
        shadowOf(main).receiveResult(request.intent, shadowOf(reader).resultCode, shadowOf(reader).resultIntent)
        idle()
        assertEquals("Team 12: Falcons", main.findViewById<TextView>(R.id.tvTeamName).text.toString())
    }

    @Test
    fun onlyWrappedCodesAreReturnedAndTheBoxFollowsTheCode() {
        // No camera is needed here, because analyze builds the analyzer directly.
        val reader = Robolectric.buildActivity(ReadQrCodeActivity::class.java).setup().get()

        // An unwrapped code still gets a box but is not returned, so the reader stays open.
        assertFalse(analyze(reader, "12**Falcons").isEmpty)
        assertFalse(reader.isFinishing)
        // A blank frame clears the box.
        assertTrue(analyze(reader, null).isEmpty)
    }

    @Test
    fun refusedCameraFinishesWithNoResult() {
        val reader = Robolectric.buildActivity(ReadQrCodeActivity::class.java).setup().get()
        val request = shadowOf(reader).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())

        // A denial delivered here reaches the requestCamera callback, which finishes without
        // calling setResult, so the result stays RESULT_CANCELED.
        reader.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertTrue(reader.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).resultCode)
    }
}
