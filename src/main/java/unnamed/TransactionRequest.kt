/*
 * Carries a merchant's payment request, along with the small map, equality and string helpers
 * around it. PaymentModeResolver reads the payment mode type out of the request's JSON payload.
 * PaymentRequest then carries that type with the token to the payment page, which the caller's
 * ActivityLauncher starts.
 */
package unnamed

import android.content.Intent
import java.io.Serializable
import org.json.JSONObject

/** A merchant's payment request; its toString is the event's merchantRequest. */
data class TransactionRequest(
    @JvmField val orderId: String?,
    @JvmField val targetPackage: String?,
    @JvmField val token: String?,
    @JvmField val requestPayload: String?,
)

/** What the payment page gets. */
class PaymentRequest(val token: String?, val paymentMode: String, val type: String) : Serializable

object PaymentModeResolver {
    /** The "type" of the payload's "paymentMode" object, or "" when there is none or it is not JSON. */
    @JvmStatic fun resolveType(payload: String?): String =
        try {
            // A null payload makes !! throw, and the catch turns that into "" just as it does for
            // invalid JSON. optString gives "" when type is absent and converts a non-string
            // value, so 3 becomes "3".
            JSONObject(payload!!).optJSONObject("paymentMode")?.optString("type") ?: ""
        } catch (e: Exception) {
            ""
        }
}

/** The caller's launcher of the payment page. */
fun interface ActivityLauncher {
    fun launch(intent: Intent)
}

class KeyValuePair(@JvmField val key: Any?, @JvmField val value: Any?)

object MapUtils {
    /**
     * A later pair with an equal key overwrites the value but keeps the key's first position.
     */
    @JvmStatic fun linkedMapOf(vararg pairs: KeyValuePair): LinkedHashMap<Any?, Any?> = pairs.associateTo(LinkedHashMap()) { it.key to it.value }

    /**
     * Backed by a LinkedHashMap, so iteration follows the order of the arguments.
     */
    @JvmStatic fun mapOf(vararg pairs: KeyValuePair): Map<Any?, Any?> = linkedMapOf(*pairs)
}

object Equality {
    @JvmStatic fun areEqual(first: Any?, second: Any?): Boolean = first == second
}

object StringListUtils {
    /**
     * A count larger than the length gives the whole text, and a negative count throws
     * IllegalArgumentException.
     */
    @JvmStatic fun takeFirst(count: Int, text: String): String = text.take(count)
}
