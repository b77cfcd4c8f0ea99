/*
 * Shared setup for SdkTest initialises the SDK, reads its event buffer and waits for its sync loop
 * to end.
 */
package unnamed

import android.app.Application
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** Initialises the SDK on Robolectric's application, with a batching loop that ends quickly. */
fun initSdk(): Application {
    val app = RuntimeEnvironment.getApplication()
    SdkHelpers.initializeSdk(app, "M1", "flow-1", SdkEnvironment.STAGE, false)
    // commit writes synchronously, so the short delay and timeout are stored before initSdk
    // returns.
    BatchingConfig().store.preferences().edit()
        .putLong("event_batching_delay_ms", 50L).putLong("event_batching_timeout_ms", 300L).commit()
    return app
}

/** The events in the buffer, oldest first. */
fun bufferedEvents(): List<JSONObject> =
    EventStorage().prefs().getString("1bca992e", null)?.split("@%#")?.map(::JSONObject) ?: emptyList()

/** Waits, at most five seconds, for a running sync loop to end. */
fun awaitNoSync() {
    val end = System.currentTimeMillis() + 5000L
    // Polls every 20 ms and returns at the deadline even if a loop is still running.
    while (EventIngestor.jobRunning && System.currentTimeMillis() < end) Thread.sleep(20L)
}
