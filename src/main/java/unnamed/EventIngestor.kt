/*
 * Buffers analytics events in shared preferences as one string under "1bca992e", with events
 * joined by "@%#", and drains that buffer in batches while a sync loop runs. send and saveEvent
 * stamp each event with session fields and append it under bufferLock. syncEvents loops until its
 * cancellation flag is cleared, submitting one batch per pass whenever a network is connected or
 * connecting. submitBatch takes the whole buffer, sends up to batchSize events and writes the rest
 * back next to anything saved in the meantime. a(objectFactory, ...) must run before any method
 * that reads the objectFactory field, because a lateinit property throws if read before it is set.
 */
package unnamed

import android.net.ConnectivityManager
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class EventIngestor : ObjectFactoryInitializationStrategy, EventTracker {
    lateinit var objectFactory: ObjectFactory

    companion object {
        /**
         * Shared by every instance, so only one sync loop runs per process at a time; cleared in
         * the finally block of syncEvents, or at once when batching is off.
         */
        var jobRunning: Boolean = false

        /** Held while the buffer under "1bca992e" is read and rewritten, so no saved event is lost. */
        val bufferLock = ReentrantLock()

        /**
         * Per-process sequence stamped on each event as "sdkEventCounter"; it starts at 0 and is
         * shared by all instances.
         */
        val eventCounter: AtomicLong = AtomicLong()
    }

    override fun a(objectFactory: ObjectFactory, initializationConfig: InitializationConfig?) {
        this.objectFactory = objectFactory
    }

    override fun createEvent(eventName: String): AnalyticsEvent {
        val event: AnalyticsEvent = objectFactory.get(AnalyticsEvent::class.java)
        event.setRequired(eventName, "eventName")
        return event
    }

    /**
     * Returns at once if another loop is active. Otherwise it reads its settings and schedules a
     * BatchTimeoutTask, which is handed the cancellationFlag, to run after timeoutMs. The loop
     * runs only while that flag stays active, and an exception also ends it.
     */
    suspend fun syncEvents() {
        if (jobRunning) {
            EventLogger.log(null, "EventIng", "event job is already running, ignoring")
            return
        }

        jobRunning = true
        val eventStorage: EventStorage = objectFactory.get(EventStorage::class.java)
        val executor = Executors.newSingleThreadScheduledExecutor()
        val batchingConfig = objectFactory.get(BatchingConfig::class.java)

        // When batching is off, it returns before scheduling anything and clears jobRunning
        // itself, since the finally block below is not reached.
        if (!batchingConfig.store.preferences().getBoolean("event_batching_enabled", true)) {
            EventLogger.log(null, "EventIng", "event batching not enabled")
            jobRunning = false
            return
        }

        // The defaults are used when the keys are unset: a 15 s pause between passes, 600000 ms
        // (10 minutes) before the timeout task runs, and 6 events per batch.
        val delayMs: Long = batchingConfig.store.preferences().getLong("event_batching_delay_ms", 15000L)
        val timeoutMs: Long = batchingConfig.store.preferences().getLong("event_batching_timeout_ms", 600000L)
        val batchSize: Int = batchingConfig.store.preferences().getInt("event_batching_batch_size_int", 6)
        val cancellationFlag = CancellationFlag()
        cancellationFlag.active = true

        val batchTimeoutTask = BatchTimeoutTask(13, cancellationFlag, executor)
        executor.schedule(batchTimeoutTask, timeoutMs, TimeUnit.MILLISECONDS)

        try {
            // Each pass sends at most one batch. With the defaults that is 4 passes a minute, so
            // at most 24 events a minute.
            while (cancellationFlag.active) {
                val activeNetworkInfo =
                    (ObjectFactory.context.getSystemService("connectivity") as ConnectivityManager).getActiveNetworkInfo()

                // A null result means there is no active network. The pass is skipped but the
                // delay below still applies, so the loop keeps polling.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                    EventLogger.log(null, "EventIng", "submitting event batch")
                    submitBatch(eventStorage, batchSize)
                } else {
                    EventLogger.log(null, "EventIng", "network not available for event ingestion")
                }

                DelayUtils.delay(delayMs)
            }
        } catch (e: Exception) {
            EventLogger.log(e, "EventIng", "caught error in event ingestion")
        } finally {
            EventLogger.log(null, "EventIng", "event sync can now happen again")
            jobRunning = false
        }
    }

    suspend fun submitBatch(eventStore: EventStorage, batchSize: Int) {
        // The lock covers only the read and the wipe, not the network send. A concurrent saveEvent
        // therefore lands either before the read, and is included, or after the wipe, and starts a
        // fresh buffer.
        bufferLock.lock()
        val storedEvents: String? = eventStore.prefs().getString("1bca992e", null)

        if (storedEvents == null || StringUtils.isBlank(storedEvents)) {
            bufferLock.unlock()
            EventLogger.log(null, "EventIng", "no event to sync")
            return
        }

        // clear() empties every key in these preferences, not just the buffer key. commit() writes
        // synchronously, so the data is gone before the lock is released.
        eventStore.prefs().edit().clear().commit()
        bufferLock.unlock()
        val eventsToSend = StringUtils.split(storedEvents, "@%#")
        // The array length is min(count, batchSize). For example, 8 stored events with batchSize 6
        // give an array of 6.
        val batchArray = Array(eventsToSend.size.coerceAtMost(batchSize)) { "" }

        if (eventsToSend.size >= batchSize) {
            // We have enough events for a full batch
            for (i in 0 until batchSize) {
                batchArray[i] = eventsToSend[i]
            }

            // Store remaining events
            val remainingEventsStr = StringBuilder()
            // Stops one short of the end so the separator never trails. With 8 events, this
            // appends "e6@%#", then the check below adds "e7". With exactly 6 events both steps do
            // nothing and nothing is written back.
            for (i in batchSize until eventsToSend.size - 1) {
                remainingEventsStr.append(eventsToSend[i]).append("@%#")
            }
            if (eventsToSend.size > batchSize) {
                remainingEventsStr.append(eventsToSend[eventsToSend.size - 1])
            }

            if (remainingEventsStr.isNotEmpty()) {
                val remaining = remainingEventsStr.toString()
                // The buffer is re-read under the lock because saveEvent may have stored new
                // events since the wipe. Overwriting it with only the leftovers would lose those
                // events.
                bufferLock.withLock {
                    val existingEvents = eventStore.prefs().getString("1bca992e", null)
                    val updatedEvents = if (existingEvents != null) {
                        TextJoiner.join(existingEvents, "@%#", remaining)
                    } else {
                        remaining
                    }
                    eventStore.write("1bca992e", updatedEvents)
                }
            }
        } else if (eventsToSend.isNotEmpty()) {
            // We have some events but not enough for a full batch
            EventLogger.log(null, "EventIng", "submitting smaller batch of size ${eventsToSend.size}")

            eventsToSend.forEachIndexed { index, event -> batchArray[index] = event }
        }

        // When no primer token is stored, an empty string is passed instead.
        val primerToken = ObjectFactory.value("KEY_PRIMER_TOKEN") as String?
        BatchSender.KIND_13.sendEvents(objectFactory, if (primerToken != null) primerToken else "", batchArray)
    }

    /**
     * Copies each of the four context values into "eventData" only when it is non-null, then sets
     * sessionId and the counter on every event.
     */
    fun addSessionFields(analyticsEvent: AnalyticsEvent) {
        val transactionId = ObjectFactory.value("transactionId")
        transactionId?.let {
            JsonUtils.set(
                analyticsEvent.get("eventData") as JSONObject,
                analyticsEvent.fields,
                "transactionId", it
            )
        }

        val merchantOrderId = ObjectFactory.value("merchantOrderId")
        merchantOrderId?.let {
            JsonUtils.set(
                analyticsEvent.get("eventData") as JSONObject,
                analyticsEvent.fields,
                "merchantOrderId", it
            )
        }

        val merchantUserId = ObjectFactory.value("merchantUserId")
        merchantUserId?.let {
            JsonUtils.set(
                analyticsEvent.get("eventData") as JSONObject,
                analyticsEvent.fields,
                "merchantUserId", it
            )
        }

        val flowId = ObjectFactory.value("flowId")
        flowId?.let {
            JsonUtils.set(
                analyticsEvent.get("eventData") as JSONObject,
                analyticsEvent.fields,
                "flowId", it
            )
        }

        val sessionId: String? = ObjectFactory.sessionId
        // Dashes are stripped, so "ab-cd" becomes "abcd". An absent session id becomes "".
        analyticsEvent.put(
            (if (sessionId != null) TextReplacer.replace(sessionId, "-", "") else null) ?: "",
            "sessionId"
        )
        analyticsEvent.put(eventCounter.getAndIncrement(), "sdkEventCounter")
    }

    /**
     * When batching or ingestion is disabled, the event is dropped without a log entry. Exceptions
     * are logged, not rethrown.
     */
    fun saveEvent(analyticsEvent: AnalyticsEvent) {
        try {
            val objectFactory = SessionManager.objectFactory()

            if (isBatchingEnabled()) {
                addSessionFields(analyticsEvent)
                val serializedEvent = analyticsEvent.serialize()
                EventLogger.log(null, "EventIng", "new event to save= $serializedEvent")
                val eventStore: EventStore = objectFactory.get(EventStorage::class.java)

                bufferLock.withLock {
                    val storedEvents = eventStore.prefs().getString("1bca992e", null)

                    // Appends to the buffer, so stored "e1" plus new "e2" becomes "e1@%#e2".
                    eventStore.write("1bca992e", if (storedEvents != null) storedEvents + "@%#" + serializedEvent else serializedEvent)
                }
            }
        } catch (e: Exception) {
            EventLogger.log(e, "EventIng", "exception while saving event")
        }
    }

    override fun send(event: AnalyticsEvent) = saveEvent(event)

    /**
     * Both flags default to true when unset. A null config yields false.
     */
    fun isBatchingEnabled(): Boolean {
        val batchingConfig: BatchingConfig? = objectFactory.get(BatchingConfig::class.java)
        return (batchingConfig != null && batchingConfig.store.preferences()
            .getBoolean("event_batching_enabled", true) && batchingConfig.store.preferences()
            .getBoolean("event_batching_event_ingestion_enabled", true))
    }

    override fun a(): Boolean = true
}
