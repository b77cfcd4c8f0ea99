/*
 * Tests stream configuration resolution, camera lookup by lens facing, use-case naming, encoder
 * size wrapping and line paths under Robolectric. The resolver tests share one SizeDefinition in
 * which YUV has every reference size but JPEG has only a maximum, so the same size can resolve
 * differently for each format. resolve builds the Size and calls BatchSender.resolveConfig with
 * the default usage. assertClass compares only the size class and puts the size, format, mode and
 * source into the failure message.
 */
package unnamed

import android.graphics.ImageFormat
import android.graphics.PathMeasure
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import unnamed.StreamSizeClass.*

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val yuv = ImageFormat.YUV_420_888
    private val jpeg = ImageFormat.JPEG
    // For YUV, these sizes set the area bounds: VGA up to 307,200, PREVIEW up to 2,073,600, RECORD
    // up to 8,294,400, MAXIMUM up to 12,000,000 and ULTRA_MAXIMUM up to 48,000,000.
    private val definition = SizeDefinition(
        analysisSize = Size(640, 480), previewSize = Size(1920, 1080), recordSize = Size(3840, 2160),
        maximumSizes = mapOf(yuv to Size(4000, 3000), jpeg to Size(4000, 3000)),
        ultraMaximumSizes = mapOf(yuv to Size(8000, 6000)),
        s720pSizes = mapOf(yuv to Size(1280, 720)), s1440pSizes = mapOf(yuv to Size(1920, 1440)),
    )

    private fun resolve(format: Int, w: Int, h: Int, mode: Int = 0, source: SizeSource = SizeSource.DEFAULT_TABLES) =
        BatchSender.resolveConfig(format, Size(w, h), definition, mode, source, StreamUsage.DEFAULT)

    private fun assertClass(expected: StreamSizeClass, format: Int, w: Int, h: Int, mode: Int = 0,
                            source: SizeSource = SizeSource.DEFAULT_TABLES) =
        assertEquals("${w}x$h format $format mode $mode $source", expected, resolve(format, w, h, mode, source).sizeClass)

    @Test
    fun resolveConfigFromDefaultTables() {
        assertEquals(StreamConfig(StreamFormat.YUV, VGA, StreamUsage.DEFAULT), resolve(yuv, 640, 480))
        // createDefaultConfig is expected to equal what resolve returns. Here that is JPEG at
        // RECORD, because 3840x2160 is exactly the record size.
        assertEquals(BatchSender.createDefaultConfig(StreamFormat.JPEG, RECORD), resolve(jpeg, 3840, 2160))
        // RAW_SENSOR is expected to map to RAW; only the format is checked.
        assertEquals(StreamFormat.RAW, resolve(ImageFormat.RAW_SENSOR, 10, 10).format)
        // NV21 has no entry in formatsByImageFormat, and the expected format is PRIV. Its 800x600
        // area of 480,000 is above VGA's 307,200 and within PREVIEW.
        assertEquals(StreamConfig(StreamFormat.PRIV, PREVIEW, StreamUsage.DEFAULT), resolve(ImageFormat.NV21, 800, 600))
        // Each bound is inclusive; one column more moves to the next class.
        assertClass(PREVIEW, yuv, 641, 480)
        assertClass(RECORD, yuv, 1921, 1080)
        assertClass(MAXIMUM, yuv, 3841, 2160)
        assertClass(MAXIMUM, yuv, 4000, 3000)
        assertClass(ULTRA_MAXIMUM, yuv, 4001, 3000)
        // 8001x6000 is above YUV's ultra-maximum area of 48,000,000.
        assertClass(NOT_SUPPORT, yuv, 8001, 6000)
        // JPEG has no ultra-maximum size, so anything above its 4000x3000 maximum is unsupported.
        assertClass(NOT_SUPPORT, jpeg, 4001, 3000)
        // Camera mode 2 keeps the lower classes but skips MAXIMUM.
        assertClass(RECORD, yuv, 3840, 2160, mode = 2)
        // With MAXIMUM skipped, the next class above RECORD is ULTRA_MAXIMUM. JPEG has no
        // ultra-maximum size, so its 4000x3000 is unsupported in this mode.
        assertClass(ULTRA_MAXIMUM, yuv, 3841, 2160, mode = 2)
        assertClass(NOT_SUPPORT, jpeg, 4000, 3000, mode = 2)
    }

    @Test
    fun resolveConfigInCameraMode1() {
        // In mode 1 the source makes no difference: both give the same answers.
        for (source in SizeSource.values()) {
            assertClass(S720P_16_9, yuv, 1280, 720, 1, source)
            assertClass(S1440P_4_3, yuv, 1920, 1440, 1, source)
            // In mode 1 only the exact fixed sizes are expected to match. 1921x1440 misses both,
            // and JPEG at 640x480 gets no area class either.
            assertClass(NOT_SUPPORT, yuv, 1921, 1440, 1, source)
            assertClass(NOT_SUPPORT, jpeg, 640, 480, 1, source)
        }
    }

    @Test
    fun resolveConfigFromFeatureCombinationTable() {
        val table = SizeSource.FEATURE_COMBINATION_TABLE
        // JPEG is expected to match the fixed 1280x720 size, even though the definition's s720p
        // map holds only YUV.
        assertEquals(StreamConfig(StreamFormat.JPEG, S720P_16_9, StreamUsage.DEFAULT), resolve(jpeg, 1280, 720, 0, table))
        assertClass(S1440P_4_3, yuv, 1920, 1440, 0, table)
        // The exact maximum size still counts as MAXIMUM with this source.
        assertClass(MAXIMUM, yuv, 4000, 3000, 0, table)
        // Only exact sizes count: no area classes here.
        assertClass(NOT_SUPPORT, yuv, 640, 480, 0, table)
        // Orientation matters: 720x1280 does not match the fixed 1280x720.
        assertClass(NOT_SUPPORT, yuv, 720, 1280, 0, table)
        assertClass(NOT_SUPPORT, yuv, 3999, 3000, 0, table)
    }

    @Test
    fun findCameraIdForLensFacing() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
        // Gives camera id 0 and id 1 the given facings. An id that already exists is removed first
        // so that it can be added again with new characteristics.
        fun lookup(facing0: Int, facing1: Int): CameraLookup {
            listOf("0" to facing0, "1" to facing1).forEach { (id, facing) ->
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
                if (id in manager.cameraIdList) shadowOf(manager).removeCamera(id)
                shadowOf(manager).addCamera(id, characteristics)
            }
            return CameraLookup(manager)
        }
        val back = CameraCharacteristics.LENS_FACING_BACK
        val front = CameraCharacteristics.LENS_FACING_FRONT
        val external = CameraCharacteristics.LENS_FACING_EXTERNAL
        val usual = lookup(back, front)
        // With id 0 facing back and id 1 facing front, the expected answers are "1" for back and
        // "0" for front. A facing that no camera has, or null, gives null.
        assertEquals("1", SdkHelpers.findCameraIdForLensFacing(usual, back))
        assertEquals("0", SdkHelpers.findCameraIdForLensFacing(usual, front))
        assertNull(SdkHelpers.findCameraIdForLensFacing(usual, external))
        assertNull(SdkHelpers.findCameraIdForLensFacing(usual, null))
        val swapped = lookup(front, back)
        // With the facings swapped, neither lookup is expected to find a camera.
        assertNull(SdkHelpers.findCameraIdForLensFacing(swapped, back))
        assertNull(SdkHelpers.findCameraIdForLensFacing(swapped, front))
    }

    @Test
    fun describeUseCases() {
        // By these expectations, bit 1 names PREVIEW, bit 2 VIDEO_CAPTURE and bit 4 IMAGE_CAPTURE,
        // joined by | in the order shown. 0 gives the empty string, and bit 8 adds no name.
        assertEquals("IMAGE_CAPTURE|PREVIEW|VIDEO_CAPTURE", SdkHelpers.describeUseCases(7))
        assertEquals("IMAGE_CAPTURE|PREVIEW", SdkHelpers.describeUseCases(5))
        assertEquals("", SdkHelpers.describeUseCases(0))
        assertEquals("PREVIEW", SdkHelpers.describeUseCases(8 or 1))
    }

    @Test
    fun wrapVideoEncoderInfo() {
        val info = object : EncoderInfo {
            override fun isSizeSupported(width: Int, height: Int) = width <= 1920 && height <= 1080
            override fun supportedWidths() = Range(16, 1920)
            override fun supportedHeights() = Range(16, 1080)
        }
        // When the size is already supported, or there is no size, the same info object comes
        // back.
        assertSame(info, SdkHelpers.wrapVideoEncoderInfo(info, Size(1920, 1080)))
        assertSame(info, SdkHelpers.wrapVideoEncoderInfo(info, null))

        // 3840x2160 is beyond the 1920x1080 limit, so a wrapper is made that adds it. Other sizes
        // still go to the wrapped info, so 1280x720 passes and 2560x1440 fails.
        val wrapped = SdkHelpers.wrapVideoEncoderInfo(info, Size(3840, 2160))
        assertNotSame(info, wrapped)
        assertTrue(wrapped.isSizeSupported(3840, 2160))
        assertTrue(wrapped.isSizeSupported(1280, 720))
        assertFalse(wrapped.isSizeSupported(2560, 1440))
        assertEquals(Range(16, 1920), wrapped.supportedWidths())

        // Wrapping a wrapper returns it unchanged and adds the new size to its set. 4096x2160 was
        // never added, so it stays unsupported.
        assertSame(wrapped, SdkHelpers.wrapVideoEncoderInfo(wrapped, Size(2560, 1440)))
        assertTrue(wrapped.isSizeSupported(2560, 1440))
        assertTrue(wrapped.isSizeSupported(3840, 2160))
        assertFalse(wrapped.isSizeSupported(4096, 2160))
    }

    @Test
    fun linePath() {
        val path = BatchSender.linePath(10f, 20f, 40f, 60f)
        // approximate gives (fraction, x, y) triples: the start (10, 20) at fraction 0 and the end
        // (40, 60) at fraction 1, each within 0.001.
        assertArrayEquals(floatArrayOf(0f, 10f, 20f, 1f, 40f, 60f), path.approximate(0.5f), 1e-3f)
        // The line runs 30 across and 40 up, so its length is sqrt(900 + 1600) = 50.
        assertEquals(50f, PathMeasure(path, false).length, 1e-3f)
    }
}
