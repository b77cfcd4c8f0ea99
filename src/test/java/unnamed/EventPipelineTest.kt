/*
 * Exercises event buffering and upload. Events are created and saved through an EventIngestor
 * taken from SdkRuntime's factory, kept in shared preferences, and sent in batches to a fresh
 * local PaymentApiServer whose received events are read back. Each test points the SDK at that
 * server and initialises it before fetching the ingestor, then closes the server afterwards.
 * Behaviour is switched by writing batching flags and sizes straight into BatchingConfig's
 * preferences, and by storing a token through ObjectFactory. Without a token, nothing is sent.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    private val server = PaymentApiServer()
    private lateinit var ingestor: EventIngestor

    @Before
    fun start() {
        System.setProperty("unnamed.api.base", server.baseUrl)
        awaitNoSync()
        initSdk()
        ingestor = SdkRuntime.factory().get(EventIngestor::class.java)
    }

    @After
    fun stop() = server.close()

    private fun save(vararg names: String) = names.forEach { ingestor.saveEvent(ingestor.createEvent(it)) }

    private fun sentNames() = server.receivedEvents.map { it.getString("eventName") }

    @Test
    fun savedEventsCarryTheSessionFields() {
        for ((value, key) in listOf("t1" to "transactionId", "o1" to "merchantOrderId", "u1" to "merchantUserId")) {
            // putValue takes the value first and the key second.
            ObjectFactory.putValue(value, key)
        }
        save("A", "B")

        // Both saved events live in one stored string, separated by @%#.
        val raw = EventStorage().prefs().getString("1bca992e", null)!!
        assertEquals(2, raw.split("@%#").size)
        val (first, second) = bufferedEvents()
        // The session id is stored without its dashes, and the per-event counter rises by exactly
        // one from one event to the next.
        assertEquals(ObjectFactory.sessionId!!.replace("-", ""), first.getString("sessionId"))
        assertEquals(first.getLong("sdkEventCounter") + 1, second.getLong("sdkEventCounter"))
        val data = second.getJSONObject("eventData")
        // The three session values set above, plus a flowId, are copied into each event's
        // eventData.
        assertEquals(listOf("t1", "o1", "u1", "flow1"), listOf("transactionId", "merchantOrderId", "merchantUserId", "flowId").map(data::getString))

        // With ingestion switched off, saving drops the new event and keeps the ones already
        // buffered.
        BatchingConfig().store.preferences().edit().putBoolean("event_batching_event_ingestion_enabled", false).commit()
        save("C")
        assertEquals(listOf("A", "B"), bufferedEvents().map { it.getString("eventName") })
    }

    @Test
    fun syncSendsFullBatchesAndKeepsTheRestForTheNextRound() = runBlocking {
        ObjectFactory.putValue("token", "KEY_PRIMER_TOKEN")
        save("A", "B", "C")
        // A batch size of 2 sends the two oldest events and leaves C buffered for the next round.
        ingestor.submitBatch(EventStorage(), 2)
        assertEquals(listOf("A", "B"), sentNames())
        assertEquals(listOf("C"), bufferedEvents().map { it.getString("eventName") })

        // syncEvents takes its batch size from this stored preference. With 2 it still sends C and
        // empties the buffer. sentNames counts everything the server has received, so A and B
        // remain in the list.
        BatchingConfig().store.preferences().edit().putInt("event_batching_batch_size_int", 2).commit()
        ingestor.syncEvents()
        assertEquals(listOf("A", "B", "C"), sentNames())
        assertTrue(bufferedEvents().isEmpty())
    }

    @Test
    fun eventsRefusedWithoutATokenAreSentByALaterSync() = runBlocking {
        save("A")
        // Without a token the submit sends nothing and the event stays buffered.
        ingestor.submitBatch(EventStorage(), 6)
        assertTrue(sentNames().isEmpty())
        assertEquals(listOf("A"), bufferedEvents().map { it.getString("eventName") })

        ObjectFactory.putValue("token", "KEY_PRIMER_TOKEN")
        ingestor.syncEvents()
        assertEquals(listOf("A"), sentNames())
    }

    @Test
    fun aSyncWhileBatchingIsOffDoesNotBlockLaterSyncs() = runBlocking {
        ObjectFactory.putValue("token", "KEY_PRIMER_TOKEN")
        save("A")
        val batching = BatchingConfig().store.preferences()
        batching.edit().putBoolean("event_batching_enabled", false).commit()
        // This sync runs with batching off. The next sync can only send A if this one has cleared
        // the shared running flag.
        ingestor.syncEvents()
        batching.edit().putBoolean("event_batching_enabled", true).commit()
        ingestor.syncEvents()
        assertEquals(listOf("A"), sentNames())
    }

    @Test
    fun aSecondSyncWhileOneRunsIsIgnored() = runBlocking {
        val first = async(Dispatchers.IO) { ingestor.syncEvents() }
        // Spin until the first sync has set the shared running flag, so that the second call
        // surely overlaps it.
        while (!EventIngestor.jobRunning) Thread.sleep(5L)
        val started = System.currentTimeMillis()
        ingestor.syncEvents()
        // The overlapping call returns at once, well under 200 ms, and leaves the flag set. The
        // flag clears only when the first sync finishes.
        assertTrue(System.currentTimeMillis() - started < 200L)
        assertTrue(EventIngestor.jobRunning)
        first.await()
        assertFalse(EventIngestor.jobRunning)
    }
}
