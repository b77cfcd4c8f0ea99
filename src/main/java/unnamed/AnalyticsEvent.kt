/*
 * Builds analytics events as JSON and holds the SDK's small shared helpers. AnalyticsEvent starts
 * with an empty eventData object: putField and setRequired write top-level keys, putData writes
 * into that nested object, and serialize gives the whole JSON text. SdkContext copies the
 * merchant, flow and environment values from ObjectFactory's value store, so it must be built
 * after init has put them there. EventStorage writes strings synchronously to a named preferences
 * file through ObjectFactory.context, which needs the application context set first.
 * BatchingConfig keeps its settings in a second, separate file.
 */
package unnamed

import android.content.SharedPreferences
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/** A JSON object whose puts take the value first and the key second. */
open class JsonModel {
    /**
     * AnalyticsEvent.fields hands out this same object, so any write through it changes the event
     * itself.
     */
    @JvmField val json = JSONObject()

    fun put(value: Any?, key: String) {
        // org.json removes the key when the value is null instead of storing JSON null, so
        // put(null, key) deletes key.
        json.put(key, value)
    }

    /**
     * opt gives null for a missing key instead of throwing.
     */
    fun get(key: String): Any? = json.opt(key)

    fun toJsonString(): String = json.toString()
}

/** An analytics event: top-level fields and an "eventData" object. */
class AnalyticsEvent : JsonModel() {
    init {
        // This must exist before putData runs, because getJSONObject throws JSONException when the
        // key is absent or holds a non-object. Putting another value under eventData therefore
        // makes putData throw.
        put(JSONObject(), "eventData")
    }

    val fields: JSONObject get() = json

    fun setRequired(value: Any?, key: String) = put(value, key)

    fun putField(value: Any?, key: String) = put(value, key)

    fun putData(value: Any?, key: String) {
        json.getJSONObject("eventData").put(key, value)
    }

    fun serialize(): String = toJsonString()
}

class RequestBody : JsonModel()

/** The context sent with each event batch: what init stored. */
class SdkContext : JsonModel() {
    init {
        put(ObjectFactory.getValue("com.phonepe.android.sdk.MerchantId"), "merchantId")
        put(ObjectFactory.getValue("flowId"), "flowId")
        // The stored environment is sent by its constant name, so SdkEnvironment.PRODUCTION is
        // sent as "PRODUCTION". A missing value stays null, and put then leaves the key out.
        put(ObjectFactory.getValue("merchantSdkEnv")?.toString(), "environment")
    }
}

/** The analytics calls, served by the event ingestor. */
interface EventTracker {
    fun createEvent(eventName: String): AnalyticsEvent

    fun send(event: AnalyticsEvent)
}

typealias AnalyticsManager = EventIngestor

/** One preferences file: the event buffer, unless another file is named. */
open class EventStorage(private val file: String = "unnamed_events") {
    /**
     * Mode 0 is Context.MODE_PRIVATE. This throws NullPointerException through
     * ObjectFactory.context while applicationContext is unset.
     */
    fun prefs(): SharedPreferences = ObjectFactory.context.getSharedPreferences(file, 0)

    fun preferences(): SharedPreferences = prefs()

    fun write(key: String, value: String?) {
        // commit writes synchronously and blocks the calling thread until the file is saved. A
        // null value removes the key.
        prefs().edit().putString(key, value).commit()
    }

    fun putString(key: String, value: String?) = write(key, value)
}

typealias EventStore = EventStorage
typealias EventPreferences = EventStorage
typealias PreferenceStore = EventStorage

/** The batching settings; the code's defaults apply where a key is unset. */
class BatchingConfig {
    val store: PreferenceStore = EventStorage("unnamed_event_batching")
}

class CancellationFlag {
    /**
     * Volatile so that a loop polling it on another thread sees BatchTimeoutTask's false at once.
     */
    @Volatile var active = false
}

/** Ends a sync loop: clears its flag and shuts its executor down. */
class BatchTimeoutTask(kind: Int, private val flag: CancellationFlag, private val executor: ExecutorService) : Runnable {
    override fun run() {
        flag.active = false
        // shutdown lets tasks already submitted finish, but the executor accepts no new ones.
        executor.shutdown()
    }
}

/** The Authorization value of an event batch: the credential, or null when it is empty. */
class EventAuth(credential: String, events: Array<String>, factory: ObjectFactory) {
    /**
     * An empty credential becomes null so that the header can be left off the request.
     */
    val header: String? = credential.ifEmpty { null }
}

enum class EventHost(val baseUrl: String) {
    SIMULATOR_UAT("https://api-preprod.payments.example"),
    API_STAGE("https://api-stage.payments.example"),
    SIMULATOR_STAGE("https://api-testing.payments.example"),
    API_PRODUCTION("https://api.payments.example"),
}

object DelayUtils {
    suspend fun delay(millis: Long) = kotlinx.coroutines.delay(millis)
}

object StringUtils {
    fun isBlank(text: String): Boolean = text.isBlank()

    fun split(text: String, vararg delimiters: String): List<String> = text.split(*delimiters)
}

object TextJoiner {
    fun join(first: String, separator: String, second: String): String = listOf(first, second).joinToString(separator)
}

object TextReplacer {
    fun replace(text: String, old: String, new: String): String = text.replace(old, new)
}

object JsonUtils {
    /** Sets [key] in [target], a JSON object that [owner] holds, so [owner] has it too. */
    fun set(target: JSONObject, owner: JSONObject, key: String, value: Any) {
        target.put(key, value)
    }
}
