/*
 * Robolectric tests drive the SDK through SdkHelpers and then check its state: the stored flow id,
 * environment, merchant and session after initialisation, the intent and event that a transaction
 * start produces, and the UPI app list. Each test begins with initSdk and reads recorded events
 * through bufferedEvents. The transaction test turns the network off so that the sync each call
 * starts cannot empty the buffer. It ends with awaitNoSync so that no sync loop runs on into the
 * next test.
 */
package unnamed

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import com.phonepe.intent.sdk.ui.b2bPg.B2bPgActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    @Test
    fun initStoresTheCleanedFlowIdAndStartsASession() {
        val app = initSdk()
        // Read before re-initialising, so the last assertion can show that initialisation starts a
        // new session.
        val session = ObjectFactory.sessionId
        assertTrue(SdkHelpers.initializeSdk(app, "M2", "ab-c_1" + "x".repeat(70), SdkEnvironment.SIMULATOR_UAT, true))
        // The expected value shows the flow id losing its '-' and '_' and being cut to 64
        // characters: "ab-c_1" plus 70 x is 76 characters, 74 after cleaning, and "abc1" plus 60 x
        // once cut.
        assertEquals("abc1" + "x".repeat(60), ObjectFactory.getValue("flowId"))
        assertEquals(SdkEnvironment.SIMULATOR_UAT, SdkRuntime.environmentOf(SdkRuntime.factory()))
        assertEquals("M2", SdkContext().json.getString("merchantId"))
        assertNotEquals(session, ObjectFactory.sessionId)

        // Initialisation must reject, with IllegalArgumentException, a context whose application
        // context is null.
        val noApplication = object : ContextWrapper(app) {
            override fun getApplicationContext() = null
        }
        assertThrows(IllegalArgumentException::class.java) {
            SdkHelpers.initializeSdk(noApplication, "M3", "f", SdkEnvironment.STAGE, false)
        }
    }

    @Test
    fun startTransactionLaunchesThePaymentPageAndRecordsTheMode() {
        val app = initSdk()
        // Offline, the sync that each transaction starts leaves the buffer to this test.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Each payload maps to the paymentModeDetails its event must carry: oneClickPay with
        // instrumentConstraints gives ONE_CLICK_PAY, constraints alone give ACCOUNT, neither gives
        // PPE_DIRECT, and a body that is not JSON gives an empty string.
        val modes = mapOf(
            """{"paymentMode":{"type":"UPI_INTENT"}}""" to "UPI_DIRECT",
            """{"paymentMode":{"type":"PPE_INTENT","oneClickPay":true,"instrumentConstraints":"c"}}""" to "ONE_CLICK_PAY",
            """{"paymentMode":{"type":"PPE_INTENT","instrumentConstraints":"c"}}""" to "ACCOUNT",
            """{"paymentMode":{"type":"PPE_INTENT"}}""" to "PPE_DIRECT",
            "not json" to "",
        )
        val launched = ArrayList<Intent>()
        for ((payload, mode) in modes) {
            // Intents are collected in launched instead of being started, so the test can inspect
            // them.
            SdkHelpers.startTransaction(app, TransactionRequest("o1", "com.example.upi", "tok", payload), launched::add)
            val event = bufferedEvents().last()
            assertEquals("SDK_API_CALLED", event.getString("eventName"))
            assertEquals("PG_PAY_V2_SIMPLE", event.getString("sdkApiName"))
            assertEquals(mode, event.getString("paymentModeDetails"))
        }
        // Exactly one event per call, with none lost or doubled.
        assertEquals(modes.size, bufferedEvents().size)
        assertEquals("o1", ObjectFactory.getValue("merchantOrderId"))

        // mapOf keeps insertion order, so the first intent comes from the UPI_INTENT payload.
        val intent = launched.first()
        assertEquals(B2bPgActivity::class.java.name, intent.component!!.className)
        assertEquals(0x24000000, intent.flags)
        assertTrue(intent.extras!!.getParcelable<ObjectFactory>("data_factory") is ObjectFactory)
        val request = intent.getSerializableExtra("request") as PaymentRequest
        // The request holds the paymentMode object serialised on its own, together with that
        // object's type.
        assertEquals(listOf("tok", """{"type":"UPI_INTENT"}""", "UPI_INTENT"), listOf(request.token, request.paymentMode, request.type))
        assertEquals("com.example.upi", intent.getStringExtra("openIntentWithApp"))
        assertTrue(intent.getBooleanExtra("show_loader_on_launch", false))
        awaitNoSync()
    }

    @Test
    fun getUpiAppsListsTheUpiHandlersAndRecordsTheCall() {
        val app = initSdk()
        val upiApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.upi" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), upiApp)

        assertEquals(listOf("com.example.upi"), SdkHelpers.getUpiApps())
        // The call must record exactly one event.
        assertEquals("GET_UPI_APPS", bufferedEvents().single().getString("sdkApiName"))
    }
}
