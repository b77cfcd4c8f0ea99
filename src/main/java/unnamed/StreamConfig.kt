/*
 * Describes camera streams by format, size class and usage, and wraps camera lookup, tracing and
 * logging. StreamConfig's companion maps Android image format codes to StreamFormat and lists the
 * size classes that have a fixed size. SizeDefinition carries the reference sizes of one camera
 * for a resolver to compare against. CameraLookup turns CameraAccessException into the unchecked
 * CameraAccessFailure. SizeOverridingEncoderInfo lets an encoder accept extra sizes on top of
 * those the wrapped info reports.
 */
package unnamed

import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Trace
import android.util.Log
import android.util.Range
import android.util.Size

/** A camera stream's format, size class and usage. */
data class StreamConfig(val format: StreamFormat, val sizeClass: StreamSizeClass, val usage: StreamUsage) {
    companion object {
        val DEFAULT_USAGE = StreamUsage.DEFAULT

        /** The image format codes a camera stream uses. */
        val formatsByImageFormat = mapOf(
            ImageFormat.PRIVATE to StreamFormat.PRIV,
            ImageFormat.YUV_420_888 to StreamFormat.YUV,
            ImageFormat.JPEG to StreamFormat.JPEG,
            ImageFormat.RAW_SENSOR to StreamFormat.RAW,
        )

        /** The size classes that have a fixed size. */
        val featureSizeClasses = StreamSizeClass.values().filter { it.size != null }
    }
}

enum class StreamFormat { PRIV, YUV, JPEG, RAW }

/**
 * size is null for the area-based classes and set only for the two fixed-size classes.
 */
enum class StreamSizeClass(val size: Size? = null) {
    NOT_SUPPORT, VGA, PREVIEW, RECORD, MAXIMUM, ULTRA_MAXIMUM,
    S720P_16_9(Size(1280, 720)), S1440P_4_3(Size(1920, 1440)),
}

enum class StreamUsage { DEFAULT }

enum class SizeSource { DEFAULT_TABLES, FEATURE_COMBINATION_TABLE }

/** A camera's reference sizes, the last four by image format. */
class SizeDefinition(
    val analysisSize: Size,
    val previewSize: Size,
    val recordSize: Size,
    val maximumSizes: Map<Int, Size>,
    val ultraMaximumSizes: Map<Int, Size>,
    val s720pSizes: Map<Int, Size>,
    val s1440pSizes: Map<Int, Size>,
)

object SizeMath {
    val DEFAULT_SIZE = Size(0, 0)

    /**
     * A null size counts as area 0, and 1920x1080 gives 2,073,600. The product is Int arithmetic,
     * so it is exact only while it stays within Int.MAX_VALUE.
     */
    fun area(size: Size?): Int = if (size == null) 0 else size.width * size.height
}

/** The cameras of a CameraManager. */
class CameraLookup(private val manager: CameraManager) {
    companion object {
        @JvmStatic fun getCharacteristics(lookup: CameraLookup, id: String): CharacteristicsView =
            try {
                // A new wrapper is built on each call; the characteristics are not cached here.
                CharacteristicsImpl(lookup.manager.getCameraCharacteristics(id))
            } catch (e: CameraAccessException) {
                // Turns the checked exception into an unchecked one that keeps it as the cause.
                throw CameraAccessFailure(e)
            }
    }
}

interface CharacteristicsView {
    fun <T> get(key: CameraCharacteristics.Key<T>): T?
}

class CharacteristicsImpl(private val characteristics: CameraCharacteristics) : CharacteristicsView {
    override fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}

class CameraAccessFailure(cause: Throwable) : RuntimeException(cause)

object CameraTrace {
    @JvmStatic fun mark(cameraId: String) {
        // An empty section that only marks this moment in a system trace, tagged with the camera
        // id.
        Trace.beginSection("CXCP#getCameraCharacteristics-$cameraId")
        Trace.endSection()
    }
}

object CameraLog {
    /**
     * True only when the CXCP tag is enabled at ERROR level or at a more verbose level.
     */
    @JvmStatic fun isErrorLoggable() = Log.isLoggable("CXCP", Log.ERROR)

    @JvmStatic fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

/** A video encoder's size capabilities, handed in by the caller. */
interface EncoderInfo {
    fun isSizeSupported(width: Int, height: Int): Boolean

    fun supportedWidths(): Range<Int>

    fun supportedHeights(): Range<Int>
}

/** An EncoderInfo that also accepts the sizes in [extraSizes]. */
class SizeOverridingEncoderInfo(private val info: EncoderInfo) : EncoderInfo by info {
    /**
     * Callers can add to this set, and isSizeSupported accepts an added Size at once.
     */
    @JvmField val extraSizes = HashSet<Size>()

    /**
     * Size compares by width and height, so a new Size(3840, 2160) matches an added one. Any other
     * size falls back to info, and the width and height ranges come from info unchanged.
     */
    override fun isSizeSupported(width: Int, height: Int) = Size(width, height) in extraSizes || info.isSizeSupported(width, height)
}

/** The quirks that apply to the running device. */
class DeviceQuirkRegistry(private val quirks: List<Any>) {
    /**
     * The first quirk of the given type is returned, or null when none is registered.
     */
    fun <T> find(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let(type::cast)

    companion object {
        /** Which devices the quirk stand-in applies to is not known here, so it applies to none. */
        @JvmField val QUIRKS = DeviceQuirkRegistry(emptyList())
    }
}
