/*
 * Gathers platform-facing value types and contracts. They cover a Flutter channel holder for
 * notification presses, measurement flags with defaults, upload priority windows, and the time,
 * crypto and type-info interfaces that callers implement. All the flags share one registry,
 * MeasurementFlagRegistry.factory, and an entry in its values map overrides a flag's default by
 * name. The other classes only hold the constructor values they are given.
 */
package unnamed

import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.security.Provider

/** Passes notification presses on to the Dart side through its channel. */
class TaskHandler(@JvmField val channel: MethodChannel) {
    @JvmField var disposed = false
}

class NotificationPayload(val intent: Intent)

/** A flag whose get() gives the value that its registry holds for its name, or else its default. */
class MeasurementFlag(private val registry: MeasurementFlagRegistry, val name: String, private val default: Any) {
    /**
     * The registry is read on every call, so a value put into values after the flag was made still
     * takes effect. With no entry for measurement.primary.enabled, for example, this returns
     * false.
     */
    fun get(): Any = registry.values[name] ?: default
}

class MeasurementFlagRegistry {
    /**
     * A plain HashMap, so concurrent writers need their own locking.
     */
    val values = HashMap<String, Any>()

    /**
     * The type argument is not stored. Two flags made with the same name read the same registry
     * entry.
     */
    fun create(type: Int, name: String, default: Any) = MeasurementFlag(this, name, default)

    companion object {
        // A single registry shared by every flag in this file.
        val factory = MeasurementFlagRegistry()
    }
}

class PrimaryFlags {
    companion object {
        /**
         * Created the first time PrimaryFlags' companion is used. This flag and the other two
         * default to false.
         */
        val enabled = MeasurementFlagRegistry.factory.create(1, "measurement.primary.enabled", false)
    }
}

class SecondaryFlags {
    companion object {
        val enabled = MeasurementFlagRegistry.factory.create(1, "measurement.secondary.enabled", false)
    }
}

class TertiaryFlags {
    companion object {
        val enabled = MeasurementFlagRegistry.factory.create(1, "measurement.tertiary.enabled", false)
    }
}

class ClockSource(val kind: Int)

enum class EventPriority { DEFAULT, HIGHEST, VERY_LOW }

enum class SchedulingFlag { DEVICE_IDLE }

/** How soon, and at the latest, events of one priority are uploaded, and on what condition. */
class PriorityWindow(val delta: Long, val maxDelay: Long, val flags: Set<*>)

class UploadSchedule(val clock: ClockSource, val windows: Map<Any?, Any?>)

interface ConfigProvider {
    fun get(): Any?
}

interface StartStrategy

interface TimeSource {
    fun nowMicros(): Long

    fun elapsedRealtimeMicros(): Long

    fun elapsedRealtimeMillis(): Long
}

interface EngineFactory {
    fun getInstance(algorithm: String, provider: Provider?): Any
}

interface FlagSupplier {
    fun supply(): Any?
}

interface TypeInfo

interface TypeInfoFactory {
    fun isSupported(c: Class<*>): Boolean

    fun infoFor(c: Class<*>): TypeInfo
}

interface JsonSource {
    fun json(): String
}

object LogUtil {
    @JvmStatic fun error(message: String) {
        // Always logs under the tag LogUtil at error level, whoever the caller is.
        Log.e("LogUtil", message)
    }
}

enum class OutputPrefix { TINK, CRUNCHY, LEGACY, RAW }

enum class SivVariant { TINK, CRUNCHY, NO_PREFIX }

class KeyConverter(val kind: Int)

class ParametersConverter(val kind: Int)

class KeyTypeParser(val typeUrl: String, val converter: KeyConverter)

class KeyClassSerializer(val keyClass: Class<*>, val converter: KeyConverter)

class ParametersTypeParser(val typeUrl: String, val converter: ParametersConverter)

class ParametersClassSerializer(val parametersClass: Class<*>, val converter: ParametersConverter)

class GcmSivKey

class GcmSivParameters

interface CoreContract

class ListenerNode

class PendingResult

class WaiterNode

class ResultState
