/*
 * BatchSender implements several unrelated interfaces, and some overrides pick their behaviour
 * from the integer type given at construction. The companion holds preset instances for several
 * type values. Its validateCard checks card input against JSON rules and reports the outcome by
 * writing the shared validationError field instead of returning a value. Its resolveConfig maps a
 * camera image format and size to a StreamConfig size class. The suspend methods fetch the card
 * rules and pass them to validateCard, or post a batch of analytics events and append the raw
 * event strings to a preference entry when the post fails.
 */
package unnamed

import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Size

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Shared implementation of several interfaces; behaviour is selected by [type].
class BatchSender(
    @JvmField val type: Int
) : ConfigProvider, StartStrategy, TimeSource, EngineFactory, Continuation<Any?, Any?>, FlagSupplier,
    TypeInfoFactory, JsonSource {

    /**
     * Shared static state; validateCardDetails reads validationError right after validateCard
     * returns, so the two calls must run in that order.
     */
    companion object {
        @JvmField
        var instance: BatchSender? = null

        /**
         * Holds the message from the last validateCard run, and an empty string means every check
         * passed; because it is one static field, each call replaces the previous result.
         */
        @JvmField
        var validationError: String = ""

        /**
         * Preset instances; their type value picks the branch taken in the when-based overrides
         * such as getInstance, then and supply.
         */
        @JvmField
        val KIND_13 = BatchSender(13)

        @JvmField
        val KIND_14 = BatchSender(14)

        @JvmField
        val KIND_19 = BatchSender(19)

        @JvmField
        val KIND_21 = BatchSender(21)

        @JvmField
        val KIND_26 = BatchSender(26)

        @JvmField
        val KIND_27 = BatchSender(27)

        @JvmField
        val KIND_28 = BatchSender(28)

        @JvmField
        val KIND_29 = BatchSender(29)

        /**
         * Runs its checks in a fixed order: number against each network, then CVV and expiry
         * against the matched network, then holder name, stopping at the first failure. The result
         * goes only into validationError. JSONException comes from getJSONObject on a bad index or
         * element.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun validateCard(array: JSONArray, card: CardDetails, jsonObject: JSONObject) {
            val length = array.length()
            var index = 0
            // Index of the first network whose length, pattern and checksum all pass, or null once
            // every network has been tried.
            var matchIndex: Int?
            while (true) {
                if (index >= length) {
                    validationError = "Invalid Card Number. Please enter a valid card number"
                    matchIndex = null
                    break
                }
                val network = array.getJSONObject(index)
                val cardNumber = card.cardNumber as String
                SdkLogger.log(null, "NewCardAdditionValidation", "Validating Card Number")
                val numberLength = network.optString("cardNumberLength")
                val verification = network.optString("verification")
                // A fresh pattern is compiled for each network; find() accepts a match anywhere in
                // the number unless the rule itself is anchored.
                val pattern = Pattern.compile(verification)
                // The number's length must equal the network's cardNumberLength exactly before the
                // checksum is tried.
                if (cardNumber.length == Integer.parseInt(numberLength) && pattern.matcher(cardNumber).find()) {
                    SdkLogger.log(null, "NewCardAdditionValidation", "Validating Card Number using Luhn Algorithm")
                    // Luhn checksum: every second digit from the right is doubled
                    var position = cardNumber.length - 1
                    var sum = 0
                    var doubleDigit = false
                    // Example with 4242, read from the right: 2 gives 2, 4 doubled gives 8, 2
                    // gives 2, 4 doubled gives 8, for a sum of 20, which passes.
                    while (-1 < position) {
                        var digit = cardNumber[position] - '0'
                        if (doubleDigit) {
                            digit *= 2
                        }
                        // Sums the digits of a doubled value, for example 7 doubled is 14, giving
                        // 1 + 4 = 5; a single digit adds to itself.
                        sum += digit / 10 + digit % 10
                        doubleDigit = !doubleDigit
                        position--
                    }
                    // A failed checksum does not end the search, so a later network with the same
                    // length may still match.
                    if (sum % 10 == 0) {
                        validationError = ""
                        matchIndex = index
                        break
                    }
                }
                index++
            }
            if (matchIndex == null) {
                validationError = "Invalid Card Number. Please enter a valid card number."
                return
            }
            // The CVV length rule comes from the network that matched, so the card's network
            // decides whether 3 or 4 digits are needed.
            val network = array.getJSONObject(matchIndex)
            val cvv = card.cvv as String
            val cvvLength = network.optString("cvvLength")
            SdkLogger.log(null, "NewCardAdditionValidation", "Validating CVV")
            val cvvPattern = Pattern.compile("^[0-9]{3,4}$")
            // Both rules must hold: only digits, 3 or 4 of them, and a length equal to cvvLength.
            if (!cvvPattern.matcher(cvv).matches() || cvv.length != Integer.parseInt(cvvLength)) {
                validationError = "Invalid CVV. Please enter a valid CVV."
                return
            }
            val month = card.expiryMonth as String
            val year = card.expiryYear as String
            SdkLogger.log(null, "NewCardAdditionValidation", "Validating Card Expiry Date")
            val monthPattern = Pattern.compile("^(0[1-9]|1[0-2])$")
            // The month must be exactly two digits from 01 to 12, and the year pattern below
            // accepts four-digit years 2011 to 2099.
            if (month.length != 0 && year.length != 0 && month.length == 2 && monthPattern.matcher(month).matches()) {
                val yearPattern = Pattern.compile("^20((1[1-9])|([2-9][0-9]))$")
                if (year.length == 4 && yearPattern.matcher(year).matches()) {
                    SdkLogger.log(null, "NewCardAdditionValidation", "Checking if expiry date is in the future")
                    val inFuture = try {
                        val monthValue = month.toIntOrNull()
                        if (monthValue == null) {
                            false
                        } else {
                            val yearValue = year.toIntOrNull()
                            if (yearValue == null || 1 > monthValue || monthValue >= 13) {
                                false
                            } else {
                                val calendar = Calendar.getInstance()
                                val currentYear = calendar.get(Calendar.YEAR)
                                val currentMonth = calendar.get(Calendar.MONTH) + 1
                                // Compares with the current calendar month. When the card's year
                                // equals the current year, it passes only if its month is the
                                // current month or later; any later year passes, and any earlier
                                // year fails.
                                !(yearValue <= currentYear && (yearValue != currentYear || monthValue < currentMonth))
                            }
                        }
                    } catch (e: Exception) {
                        // A parsing or calendar exception counts as not in the future and leads to
                        // the expiry error.
                        false
                    }
                    // The holder name is checked only after the expiry passes. On success
                    // validationError keeps the empty value set when the number matched.
                    if (inFuture) {
                        val holderName = card.holderName as String
                        // The holder name rule comes from the separate cardHolderName object and
                        // must match the whole string.
                        val nameVerification = jsonObject.optString("verification")
                        val namePattern = Pattern.compile(nameVerification)
                        if (!namePattern.matcher(holderName).matches()) {
                            validationError = "Invalid Card Holder Name. Please enter a valid card holder name."
                        }
                        return
                    }
                }
            }
            // Reached when the month or year format is wrong or the expiry is not in the future.
            validationError = "Invalid Expiry Date. Please enter a valid expiry date."
        }

        @JvmStatic
        fun createConfig(format: StreamFormat, sizeClass: StreamSizeClass, usage: StreamUsage): StreamConfig {
            return StreamConfig(format, sizeClass, usage)
        }

        @JvmStatic
        fun createDefaultConfig(format: StreamFormat, sizeClass: StreamSizeClass): StreamConfig {
            // Same as createConfig, but with StreamConfig.DEFAULT_USAGE as the usage.
            return createConfig(format, sizeClass, StreamConfig.DEFAULT_USAGE)
        }

        @JvmStatic
        fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): Path {
            val path = Path()
            path.moveTo(startX, startY)
            path.lineTo(endX, endY)
            return path
        }

        /**
         * Compares the stream's pixel area, or exact size for the feature table, with per-format
         * limits from the definition. It takes the first class whose limit holds and returns
         * NOT_SUPPORT when none does.
         */
        @JvmStatic
        fun resolveConfig(
            imageFormat: Int,
            size: Size,
            definition: SizeDefinition,
            cameraMode: Int,
            source: SizeSource,
            usage: StreamUsage
        ): StreamConfig {
            val maximumSizes = definition.maximumSizes
            // Image formats with no mapped StreamFormat are treated as PRIV.
            var format = StreamConfig.formatsByImageFormat.get(imageFormat)
            if (format == null) {
                format = StreamFormat.PRIV
            }
            var sizeClass = StreamSizeClass.NOT_SUPPORT
            val defaultSize = SizeMath.DEFAULT_SIZE
            val width = size.width
            val area = size.height * width
            // In camera mode 1 only the 720p and 1440p limits apply, so larger areas stay
            // NOT_SUPPORT.
            if (cameraMode == 1) {
                if (area <= SizeMath.area(definition.s720pSizes.get(imageFormat))) {
                    sizeClass = StreamSizeClass.S720P_16_9
                } else if (area <= SizeMath.area(definition.s1440pSizes.get(imageFormat))) {
                    sizeClass = StreamSizeClass.S1440P_4_3
                }
            } else if (source == SizeSource.FEATURE_COMBINATION_TABLE) {
                // The feature-combination table needs exact size equality, not an area bound.
                // MAXIMUM is chosen only if no listed class matched and the size equals the
                // format's maximum.
                val maximumSize = maximumSizes.get(imageFormat)
                for (candidate in StreamConfig.featureSizeClasses) {
                    if (size == candidate.size) {
                        sizeClass = candidate
                        break
                    }
                }
                if (sizeClass == StreamSizeClass.NOT_SUPPORT && size == maximumSize) {
                    sizeClass = StreamSizeClass.MAXIMUM
                }
            } else if (area <= SizeMath.area(definition.analysisSize)) {
                sizeClass = StreamSizeClass.VGA
            } else {
                val previewSize = definition.previewSize
                if (area <= previewSize.height * previewSize.width) {
                    sizeClass = StreamSizeClass.PREVIEW
                } else {
                    val recordSize = definition.recordSize
                    if (area <= recordSize.height * recordSize.width) {
                        sizeClass = StreamSizeClass.RECORD
                    } else {
                        val maximumSize = maximumSizes.get(imageFormat)
                        val ultraMaximumSize = definition.ultraMaximumSizes.get(imageFormat)
                        // A format with no maximum size entry counts as MAXIMUM. Camera mode 2
                        // skips MAXIMUM and tries ULTRA_MAXIMUM, and an area above that limit
                        // stays NOT_SUPPORT.
                        if ((maximumSize == null || area <= maximumSize.height * maximumSize.width) && cameraMode != 2) {
                            sizeClass = StreamSizeClass.MAXIMUM
                            return createConfig(format, sizeClass, usage)
                        }
                        if (ultraMaximumSize != null && area <= ultraMaximumSize.height * ultraMaximumSize.width) {
                            sizeClass = StreamSizeClass.ULTRA_MAXIMUM
                        }
                    }
                }
            }
            return createConfig(format, sizeClass, usage)
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(algorithm: String, provider: Provider?): Any {
        return when (type) {
            16 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
            17 -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    override fun nowMicros(): Long {
        // Based on the monotonic nanoTime clock, so values have an arbitrary origin and only
        // differences are meaningful; the division truncates to whole microseconds.
        return System.nanoTime() / 1000L
    }

    override fun elapsedRealtimeMicros(): Long {
        // Unlike nowMicros, this counts from boot and includes time spent in deep sleep.
        return SystemClock.elapsedRealtimeNanos() / 1000L
    }

    override fun elapsedRealtimeMillis(): Long {
        return SystemClock.elapsedRealtime()
    }

    /**
     * Returns true only when the fetch succeeds, the body parses, and validateCard leaves
     * validationError empty. Analytics errors are swallowed so they never change the result. On a
     * failed fetch the response body's text becomes the error message.
     */
    suspend fun validateCardDetails(card: CardDetails, factory: ObjectFactory): Boolean {
        val response = fetchCardConfig(factory)
        val success = response.isSuccess
        val body = response.body
        if (success) {
            SdkLogger.log(null, "NewCardAdditionValidation", "Card validation data fetched successfully")
            try {
                val analytics = SdkRuntime.factory().get(AnalyticsManager::class.java)
                analytics.send(analytics.createEvent("CARD_VALIDATION_API_SUCCESS"))
            } catch (e: Exception) {
            }
            try {
                val config = JSONObject(body)
                val networks = config.getJSONArray("networks")
                val holderNameRule = config.getJSONObject("cardHolderName")
                validateCard(networks, card, holderNameRule)
                return validationError.length == 0
            } catch (e: Exception) {
                // Any parse or validation exception, such as a missing networks key, ends in
                // false, with a fixed message when the exception has none.
                validationError = e.message ?: "Error parsing card validation data"
                return false
            }
        }
        val details = Collections.singletonMap("errorMessage", body.toString())
        try {
            val analytics = SdkRuntime.factory().get(AnalyticsManager::class.java)
            val event = analytics.createEvent("CARD_VALIDATION_API_FAILURE")
            // The single errorMessage entry is copied into the failure event's data.
            for ((key, value) in details) {
                event.putData(value, key)
            }
            analytics.send(event)
        } catch (e: Exception) {
        }
        validationError = body.toString()
        return false
    }

    /**
     * Sends the called analytics event before the GET, so it is recorded even if the request
     * fails.
     */
    suspend fun fetchCardConfig(factory: ObjectFactory): ApiResponse {
        SdkLogger.log(null, "NewCardAdditionValidation", "Fetching card validation data from API")
        try {
            val analytics = SdkRuntime.factory().get(AnalyticsManager::class.java)
            analytics.send(analytics.createEvent("CARD_VALIDATION_API_CALLED"))
        } catch (e: Exception) {
        }
        val client = ApiClientProvider.create(factory)
        return ApiRequests.get(14, client, "https://api.payments.example/web-sdk/v1/cards/config", null)
    }

    /**
     * Each string is expected to be a JSON object with eventName and eventData. They are rebuilt
     * as AnalyticsEvent objects and posted as one batch with the SDK context and an Authorization
     * header. On failure the raw strings are kept in preferences.
     */
    suspend fun sendEvents(factory: ObjectFactory, credential: String, events: Array<String>) {
        val auth = EventAuth(credential, events, factory)
        val client = ApiClientProvider.create(factory)
        val builder = StringBuilder()
        // Each listed environment picks its host; any other environment falls back to the
        // production host.
        val host = when (SdkRuntime.environmentOf(factory)) {
            Environment.SIMULATOR_UAT -> EventHost.SIMULATOR_UAT
            Environment.STAGE -> EventHost.API_STAGE
            Environment.SIMULATOR_STAGE -> EventHost.SIMULATOR_STAGE
            else -> EventHost.API_PRODUCTION
        }
        val url = builder.append(host.baseUrl).append("/apis/pg-ingestion").toString() + "/client/v1/events/batch"
        val list = ArrayList<Any?>(events.size)
        for (eventJson in events) {
            val event = factory.get(AnalyticsEvent::class.java)
            // A string that is not valid JSON still adds an event, holding whatever fields were
            // set before the exception.
            try {
                val source = JSONObject(eventJson)
                event.putField(if (!source.isNull("eventName")) source.getString("eventName") else null, "eventName")
                val eventData = if (!source.isNull("eventData")) source.getJSONObject("eventData") else null
                if (eventData != null) {
                    val keys = eventData.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (eventData.opt(key) != null) {
                            event.putData(eventData.opt(key), key)
                        }
                    }
                }
            } catch (e: JSONException) {
            }
            list.add(event.json)
        }
        // The list is rendered to text and parsed back into a JSONArray; if that text is not valid
        // JSON, null is stored under events.
        val listText = list.toString()
        val requestBody = factory.get(RequestBody::class.java)
        var array: JSONArray?
        try {
            array = JSONArray(listText)
        } catch (e: JSONException) {
            array = null
        }
        requestBody.put(array, "events")
        requestBody.put(factory.get(SdkContext::class.java).json, "sdkContext")
        // Newlines are removed from the serialized payload before posting.
        val payload = requestBody.toJsonString().replace("\n", "")
        val header = auth.header
        // A null auth header sends an empty Authorization value.
        val token = header ?: ""
        val headers = mapOf("Authorization" to token)
        val response = ApiRequests.post(client, url, payload, headers)
        if (response.isSuccess) {
            SdkLogger.log(null, "EventApi", "events ingested")
        } else {
            SdkLogger.log(null, "EventApi", "Failed to inject event")
            val store: PreferenceStore = factory.get(EventPreferences::class.java)
            // Events are joined with the separator and appended to any stored text the same way,
            // so the entry grows with each failure; for example, stored "a" plus events b and c
            // gives "a@%#b@%#c".
            val joined = events.joinToString("@%#")
            val stored = store.preferences().getString("1bca992e", null)
            store.putString("1bca992e", if (stored != null) stored + "@%#" + joined else joined)
        }
    }

    /**
     * Builds an upload schedule with one window per priority. DEFAULT and HIGHEST carry no flags,
     * and VERY_LOW requires DEVICE_IDLE.
     */
    override fun get(): Any? {
        val clock = ClockSource(13)
        val windows = HashMap<Any?, Any?>()
        val emptyFlags: Set<*>? = Collections.EMPTY_SET
        if (emptyFlags == null) {
            Failures.nullPointer("Null flags")
            return null
        }
        windows[EventPriority.DEFAULT] = PriorityWindow(30000L, 86400000L, emptyFlags)
        windows[EventPriority.HIGHEST] = PriorityWindow(1000L, 86400000L, emptyFlags)
        val idleFlags = arrayOf(SchedulingFlag.DEVICE_IDLE)
        val flags: Set<*>? = Collections.unmodifiableSet(HashSet(Arrays.asList(*idleFlags)))
        if (flags == null) {
            Failures.nullPointer("Null flags")
            return null
        }
        windows[EventPriority.VERY_LOW] = PriorityWindow(86400000L, 86400000L, flags)
        // Three keys are set here, so the schedule is returned only when EventPriority has at most
        // three constants; otherwise illegalState runs and null is returned.
        if (windows.keys.size >= EventPriority.values().size) {
            return UploadSchedule(clock, windows)
        }
        Failures.illegalState("Not all priorities have been configured")
        return null
    }

    @Throws(IOException::class)
    override fun then(task: Task<Any?>): Any? {
        when (type) {
            19 -> {
                val intent = (task.result as Bundle).getParcelable<Intent>("notification_data")
                return if (intent != null) NotificationPayload(intent) else null
            }
            else -> {
                if (task.isSuccessful) {
                    return task.result as Bundle
                }
                // The failure is logged only when the Rpc tag is loggable at DEBUG.
                if (Log.isLoggable("Rpc", Log.DEBUG)) {
                    Log.d("Rpc", "Error making request: " + task.exception.toString())
                }
                throw IOException("SERVICE_NOT_AVAILABLE", task.exception)
            }
        }
    }

    override fun toString(): String {
        return when (type) {
            // Only type 3 has a fixed name; every other type uses the default object string.
            3 -> "SharingStarted.Lazily"
            else -> super.toString()
        }
    }

    override fun supply(): Any? {
        // Types 26, 27 and 28 each read a boolean from their own flag holder. Every other type
        // reads a string flag created with the default value "gclid,gbraid,gad_campaignid".
        when (type) {
            26 -> {
                return PrimaryFlags.enabled.get() as Boolean
            }
            27 -> {
                return SecondaryFlags.enabled.get() as Boolean
            }
            28 -> {
                return TertiaryFlags.enabled.get() as Boolean
            }
            else -> {
                return MeasurementFlagRegistry.factory.create(
                    4, "measurement.gbraid_campaign.campaign_params_triggering_info_update",
                    "gclid,gbraid,gad_campaignid"
                ).get() as String
            }
        }
    }

    override fun isSupported(c: Class<*>): Boolean {
        // Reports every class as unsupported, so callers that check first never reach infoFor,
        // which throws.
        return false
    }

    override fun infoFor(c: Class<*>): TypeInfo {
        throw IllegalStateException("This should never be called.")
    }

    override fun json(): String {
        // Always returns the text of an empty JSON object.
        return JSONObject().toString()
    }
}
