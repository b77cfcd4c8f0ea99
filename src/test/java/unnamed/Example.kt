/*
 * Runs the SDK as a host app would and prints each result. In order, it initialises against a
 * local server, lists UPI apps, validates a card, starts a UPI intent transaction and finally
 * shows which events reached the server.
 */
package unnamed

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A host app's use of the SDK, against the stand-in API server: `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        PaymentApiServer().use { server ->
            System.setProperty("unnamed.api.base", server.baseUrl)
            val app = RuntimeEnvironment.getApplication()
            val upiApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.upi" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), upiApp)

            println("initialised: " + SdkHelpers.initializeSdk(app, "MERCHANT1", "flow-42", SdkEnvironment.STAGE, false))
            // A short batching delay and timeout are written after initialisation, so queued
            // events can be uploaded within the 1500 ms wait below.
            BatchingConfig().store.preferences().edit()
                .putLong("event_batching_delay_ms", 200L).putLong("event_batching_timeout_ms", 1000L).commit()
            println("UPI apps: " + SdkHelpers.getUpiApps())
            val card = CardDetails("4111111111111111", "123", "12", "2031", "Asha Rao")
            println("card valid: " + BatchSender.KIND_14.validateCardDetails(card, SdkRuntime.factory()))
            val request = TransactionRequest("order-1", "com.example.upi", "primer-token", """{"paymentMode":{"type":"UPI_INTENT"}}""")
            // The callback receives the launched intent and prints its extra keys in sorted order.
            SdkHelpers.startTransaction(app, request) { println("launched: $it with ${it.extras?.keySet()?.sorted()}") }
            delay(1500L)
            println("events received by the server: " + server.receivedEvents.map { it.optString("eventName") })
        }
    }
}
