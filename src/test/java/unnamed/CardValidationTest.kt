/*
 * Checks card validation end to end against a local PaymentApiServer. The server's base URL goes
 * into a system property before initSdk runs. Each check builds CardDetails and runs the validator
 * through SdkRuntime's factory, then reads the shared static BatchSender.validationError. Because
 * that error is shared, every message assertion must directly follow its own validate call. The
 * buffered analytics events are read at the end to see which API outcome was recorded.
 */
package unnamed

import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardValidationTest {
    /**
     * The defaults give a December 2031 expiry and a letters-only holder name. Each failing case
     * below therefore changes one field and leaves the others valid.
     */
    private fun validate(number: String, cvv: String, month: String = "12", year: String = "2031", name: String = "Asha Rao") =
        runBlocking { BatchSender.KIND_14.validateCardDetails(CardDetails(number, cvv, month, year, name), SdkRuntime.factory()) }

    @Test
    fun cardsAreCheckedAgainstTheServersNetworks() {
        PaymentApiServer().use { server ->
            System.setProperty("unnamed.api.base", server.baseUrl)
            initSdk()
            // VISA, MASTERCARD, AMEX and RUPAY, as stubs/card_config.json configures them.
            for ((number, cvv) in listOf("4111111111111111" to "123", "5555555555554444" to "123", "378282246310005" to "1234", "6521000000000007" to "123")) {
                assertTrue(number, validate(number, cvv))
                // A passing check must leave the error as an empty string rather than carry over
                // an earlier message.
                assertEquals("", BatchSender.validationError)
            }
            val now = Calendar.getInstance()
            // The current month and year count as unexpired. Calendar months are zero-based, hence
            // the plus one, and the month is zero-padded to two digits like the valid cases.
            assertTrue(validate("4111111111111111", "123", "%02d".format(now.get(Calendar.MONTH) + 1), now.get(Calendar.YEAR).toString()))

            val expiry = "Invalid Expiry Date. Please enter a valid expiry date."
            // Each triple is number, CVV and month. The cases are: the last digit changed from 1
            // to 2, a four-digit CVV on a VISA number, month 13, and an unpadded month.
            val failures = listOf(
                Triple("4111111111111112", "123", "12") to "Invalid Card Number. Please enter a valid card number.",
                Triple("4111111111111111", "1234", "12") to "Invalid CVV. Please enter a valid CVV.",
                Triple("4111111111111111", "123", "13") to expiry,
                Triple("4111111111111111", "123", "1") to expiry,
            )
            for ((card, message) in failures) {
                assertFalse(validate(card.first, card.second, card.third))
                assertEquals(message, BatchSender.validationError)
            }
            // A past year and a two-digit year both fail with the same expiry message as a bad
            // month.
            assertFalse(validate("4111111111111111", "123", year = "2011"))
            assertEquals(expiry, BatchSender.validationError)
            assertFalse(validate("4111111111111111", "123", year = "31"))
            assertEquals(expiry, BatchSender.validationError)
            assertFalse(validate("4111111111111111", "123", name = "R2-D2"))
            assertEquals("Invalid Card Holder Name. Please enter a valid card holder name.", BatchSender.validationError)

            // Only the first two buffered events are checked, because every later validation
            // appends more.
            val names = bufferedEvents().map { it.getString("eventName") }
            assertEquals(listOf("CARD_VALIDATION_API_CALLED", "CARD_VALIDATION_API_SUCCESS"), names.take(2))
        }
        // The server is closed now: the request fails and its message is the error.
        assertFalse(validate("4111111111111111", "123"))
        // With no server listening, the error is the connection failure text rather than one of
        // the fixed messages, and a failure event is appended last.
        assertTrue(BatchSender.validationError, BatchSender.validationError.contains("Connection refused"))
        assertEquals("CARD_VALIDATION_API_FAILURE", bufferedEvents().last().getString("eventName"))
    }
}
