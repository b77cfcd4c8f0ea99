/*
 * Holds the SDK's process-wide state and the factory that builds its objects. ObjectFactory.get
 * calls a no-argument constructor by reflection, maps any interface request to EventIngestor, and
 * keeps instances that implement the initialisation strategy. The companion keeps a synchronized
 * value store, the application context and the session id that other files read. SdkRuntime holds
 * the installed factory, which must be set before SdkTask, or anything else that calls factory(),
 * runs. The remaining objects launch coroutines on the IO dispatcher and write logs only when the
 * debug flag is on.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.Collections
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The SDK's object factory. get(Class) makes a new instance on each call, except that a class
 * implementing the initialisation interface is initialised once and kept while its a() says true.
 * The analytics interfaces (EventTracker) are served by the event ingestor.
 */
class ObjectFactory() : Parcelable {
    /**
     * Guarded by the lock of the synchronized get. It is keyed by the concrete class, so every
     * interface shares the single EventIngestor entry.
     */
    private val kept = HashMap<Class<*>, ObjectFactoryInitializationStrategy>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(type: Class<T>): T {
        // Any interface maps to EventIngestor, not only EventTracker, so
        // get(EventTracker::class.java) and get(EventIngestor::class.java) share one cache entry.
        val impl = if (type.isInterface) EventIngestor::class.java else type
        // A kept instance whose a() now returns false falls through, and a fresh instance built
        // below replaces it.
        kept[impl]?.let { if (it.a()) return it as T }
        // The class needs an accessible no-argument constructor, or reflection throws, for example
        // NoSuchMethodException.
        val instance = impl.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            // The instance is initialised with this factory and a null second argument before it
            // is cached. This happens under the lock, so no other caller can get it half set up.
            instance.a(this, null)
            kept[impl] = instance
        }
        return instance as T
    }

    override fun describeContents(): Int = 0

    /**
     * Nothing is written here, and CREATOR builds a fresh factory, so the kept instances do not
     * survive a parcel round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    /** The values that the SDK stores, under their keys. */
    class ValueStore {
        /**
         * The map is synchronized so that SDK threads can put and read values at the same time. A
         * null value is stored as a mapping to null, which getValue cannot tell apart from a
         * missing key.
         */
        @JvmField val entries: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    companion object {
        @JvmField val store = ValueStore()
        @JvmField var applicationContext: Context? = null
        @JvmField var sessionId: String? = null

        @JvmField val CREATOR = object : Parcelable.Creator<ObjectFactory> {
            override fun createFromParcel(source: Parcel) = ObjectFactory()
            override fun newArray(size: Int) = arrayOfNulls<ObjectFactory>(size)
        }

        /**
         * Throws NullPointerException until applicationContext has been assigned.
         */
        val context: Context get() = applicationContext!!

        @JvmStatic fun putValue(value: Any?, key: String) {
            store.entries[key] = value
        }

        @JvmStatic fun getValue(key: String): Any? = store.entries[key]

        fun value(key: String): Any? = getValue(key)
    }
}

/** What the factory passes to an initialisation strategy. */
class InitializationConfig

/** The factory that initializeSdk installs, and what the SDK reads through it. */
object SdkRuntime {
    @JvmField var factory: ObjectFactory? = null

    /**
     * Throws NullPointerException until a factory has been assigned.
     */
    fun factory(): ObjectFactory = factory!!

    @JvmStatic fun getFactory(): ObjectFactory = factory()

    fun objectFactory(): ObjectFactory = factory()

    /** The package names of the installed apps that handle a upi://pay VIEW intent. */
    @JvmStatic fun listUpiApps(factory: ObjectFactory): ArrayList<String> =
        ObjectFactory.context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), 0)
            .mapTo(ArrayList()) { it.activityInfo.packageName }

    /**
     * A missing value gives null. A stored value that is not an SdkEnvironment makes the cast
     * throw ClassCastException.
     */
    fun environmentOf(factory: ObjectFactory): Environment? = ObjectFactory.getValue("merchantSdkEnv") as Environment?

    /** Init is the only trigger, and init does not sync events: syncs start with a transaction. */
    @JvmStatic fun scheduleSync(factory: ObjectFactory, scope: EventScope, trigger: TriggerSource) {}
}

typealias SessionManager = SdkRuntime

enum class EventScope { SDK }

enum class TriggerSource { INIT }

enum class SdkEnvironment { SIMULATOR_UAT, STAGE, SIMULATOR_STAGE, PRODUCTION }

typealias Environment = SdkEnvironment

class SdkInitException(message: String?) : Exception(message)

class LogConfig(@JvmField val debug: Boolean)

/** Writes to android.util.Log when the LogConfig that init sets has debug on. */
object SdkLogger {
    @JvmField var config = LogConfig(false)

    @JvmStatic fun log(throwable: Throwable?, tag: String, message: String) {
        // With a null throwable, only the message is logged.
        if (config.debug) Log.d(tag, message, throwable)
    }
}

typealias EventLogger = SdkLogger

object Bootstrap {
    /** Starts a new session: every event carries this id. */
    @JvmStatic fun init() {
        // Calling this again replaces the id, so later events carry the new one.
        ObjectFactory.sessionId = UUID.randomUUID().toString()
    }
}

/** A coroutine dispatcher that Scopes.create runs on. */
class Dispatcher(@JvmField val dispatcher: CoroutineDispatcher)

object BackgroundDispatchers {
    @JvmField val WORKER = Dispatcher(Dispatchers.IO)
}

object Scopes {
    /**
     * CoroutineScope adds a Job when the context has none, so cancelling this scope also cancels
     * everything launched in it.
     */
    @JvmStatic fun create(dispatcher: Dispatcher): CoroutineScope = CoroutineScope(dispatcher.dispatcher)
}

object CoroutineLaunch {
    /** Launches [task] in [scope]; a null context or start takes kotlinx-coroutines' default. */
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, task: SdkTask, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { task.run() }
}

/** The SDK's background block: type 3 syncs the buffered events; type 2, init's, does nothing. */
class SdkTask(arity: Int, completion: Any?, private val type: Int) {
    suspend fun run() {
        // Each run goes through the factory. If EventIngestor implements the initialisation
        // strategy, its kept instance is reused; otherwise a new one is built for this sync.
        if (type == 3) SdkRuntime.factory().get(EventIngestor::class.java).syncEvents()
    }
}
