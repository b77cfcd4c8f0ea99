/*
 * Tests platform-facing code. This covers routing a launcher intent to the foreground service's
 * handler, and the BatchSender kinds, each choosing its behaviour by its constructor number: task
 * results, flag defaults, the upload schedule, crypto engines and the clock. It also covers the
 * hex and key-variant conversions in SdkHelpers. Two pieces of static state, the service's field
 * read as the handler and the flag registry's values, are reset after every test. This keeps one
 * test's handler or flag overrides from reaching the next.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.pravera.flutter_foreground_task.service.ForegroundService
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    /**
     * These are the flag keys the supply test writes into the shared registry, and cleanup removes
     * exactly these.
     */
    private val flagNames = listOf(
        "measurement.primary.enabled", "measurement.secondary.enabled", "measurement.tertiary.enabled",
        "measurement.gbraid_campaign.campaign_params_triggering_info_update",
    )

    @After
    fun cleanUpStatics() {
        ForegroundService.R = null
        flagNames.forEach { MeasurementFlagRegistry.factory.values.remove(it) }
    }

    /**
     * Builds a launcher intent with the MAIN action and the LAUNCHER category. The intentData
     * extra is added only when a value is given.
     */
    private fun launcher(extra: String?) = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .apply { if (extra != null) putExtra("intentData", extra) }

    @Test
    fun notificationPressFromLauncherReachesTheServiceHandlerOnly() {
        Robolectric.buildService(ForegroundService::class.java).create()
        val handler = ForegroundService.R!!
        // Near misses: wrong extra, no extra, no LAUNCHER category, another action, no intent.
        SdkHelpers.handleLauncherIntent(launcher("somethingElse"))
        SdkHelpers.handleLauncherIntent(launcher(null))
        SdkHelpers.handleLauncherIntent(Intent(Intent.ACTION_MAIN).putExtra("intentData", "onNotificationPressed"))
        SdkHelpers.handleLauncherIntent(Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_LAUNCHER)
            .putExtra("intentData", "onNotificationPressed"))
        SdkHelpers.handleLauncherIntent(null)
        // None of the near misses reaches the channel. The channel records each call it gets as a
        // method name and argument pair.
        assertEquals(emptyList<Pair<String, Any?>>(), handler.channel.calls)

        SdkHelpers.handleLauncherIntent(launcher("onNotificationPressed"))
        // Only MAIN plus LAUNCHER plus the onNotificationPressed extra is forwarded, once, with a
        // null argument.
        assertEquals(listOf("onNotificationPressed" to null), handler.channel.calls)

        // A disposed handler drops the press, so the call count stays at one.
        handler.disposed = true
        SdkHelpers.handleLauncherIntent(launcher("onNotificationPressed"))
        assertEquals(1, handler.channel.calls.size)
        ForegroundService.R = null
        SdkHelpers.handleLauncherIntent(launcher("onNotificationPressed")) // no handler: dropped, no throw
    }

    @Test
    fun thenPassesBundlesWrapsFailuresAndReadsNotificationData() {
        val bundle = Bundle().apply { putString("k", "v") }
        // Kind 7 returns a successful task's Bundle as the very same object.
        assertSame(bundle, BatchSender(7).then(Tasks.forResult<Any?>(bundle)))

        val cause = IllegalStateException("boom")
        // A failed task becomes an IOException with the message SERVICE_NOT_AVAILABLE, keeping the
        // original exception as its cause.
        val failure = assertThrows(IOException::class.java) { BatchSender(7).then(Tasks.forException<Any?>(cause)) }
        assertEquals("SERVICE_NOT_AVAILABLE", failure.message)
        assertSame(cause, failure.cause)

        val pressed = Intent("unnamed.PRESSED").putExtra("id", 5)
        // Kind 19 pulls the Intent stored under notification_data out of the Bundle and wraps it
        // in a NotificationPayload, with its action and extras intact.
        val payload = BatchSender(19).then(Tasks.forResult<Any?>(Bundle().apply { putParcelable("notification_data", pressed) }))
        val intent = (payload as NotificationPayload).intent
        assertEquals("unnamed.PRESSED", intent.action)
        assertEquals(5, intent.getIntExtra("id", 0))
        // Without that key, kind 19 yields null.
        assertNull(BatchSender.KIND_19.then(Tasks.forResult<Any?>(bundle)))
    }

    @Test
    fun supplyGivesEachFlagDefaultOrTheRegistryValue() {
        val campaign = BatchSender(0)
        // Kinds 26 to 28 default to false, and kind 0 defaults to a comma-separated list of three
        // names.
        listOf(BatchSender.KIND_26, BatchSender.KIND_27, BatchSender.KIND_28).forEach { assertEquals(false, it.supply()) }
        assertEquals("gclid,gbraid,gad_campaignid", campaign.supply())

        val registry = MeasurementFlagRegistry.factory.values
        registry["measurement.primary.enabled"] = true
        // Setting the primary flag changes only kind 26. Each kind therefore reads its own
        // registry key and falls back to its default when the key is absent.
        assertEquals(listOf(true, false, false), listOf(26, 27, 28).map { BatchSender(it).supply() })
        registry["measurement.gbraid_campaign.campaign_params_triggering_info_update"] = "gclid"
        assertEquals("gclid", campaign.supply())
    }

    @Test
    fun getBuildsAWindowForEveryPriority() {
        // Kind 0's get returns an UploadSchedule built on a clock of kind 13, with one window for
        // every EventPriority.
        val schedule = BatchSender(0).get() as UploadSchedule
        assertEquals(13, schedule.clock.kind)
        assertEquals(EventPriority.values().toSet(), schedule.windows.keys)
        fun window(p: EventPriority) = (schedule.windows[p] as PriorityWindow).let { listOf(it.delta, it.maxDelay, it.flags) }
        // Each window is listed as delta, maximum delay and flags. DEFAULT waits 30000 ms (30 s),
        // HIGHEST 1000 ms, and VERY_LOW 86400000 ms (24 h), which also requires the device to be
        // idle. Every window caps the delay at 24 h.
        assertEquals(listOf(30000L, 86400000L, emptySet<Any>()), window(EventPriority.DEFAULT))
        assertEquals(listOf(1000L, 86400000L, emptySet<Any>()), window(EventPriority.HIGHEST))
        assertEquals(listOf(86400000L, 86400000L, setOf(SchedulingFlag.DEVICE_IDLE)), window(EventPriority.VERY_LOW))
    }

    @Test
    fun getInstanceGivesTheEngineForTheTypeWithOrWithoutProvider() {
        // Kinds 16, 17 and 5 give a KeyPairGenerator, a MessageDigest and a Signature for the
        // named algorithm. When a provider is passed, the engine comes from that same provider.
        val generator = BatchSender(16).getInstance("RSA", null) as KeyPairGenerator
        val digest = BatchSender(17).getInstance("SHA-256", null) as MessageDigest
        val signature = BatchSender(5).getInstance("SHA256withRSA", null) as Signature
        assertSame(generator.provider, (BatchSender(16).getInstance("RSA", generator.provider) as KeyPairGenerator).provider)
        assertSame(digest.provider, (BatchSender(17).getInstance("SHA-256", digest.provider) as MessageDigest).provider)
        assertSame(signature.provider, (BatchSender(5).getInstance("SHA256withRSA", signature.provider) as Signature).provider)
    }

    @Test
    fun hexConvertsBothWaysAndRejectsBadInput() {
        val bytes = byteArrayOf(0x0A, -1, 0, 0x7F, -128)
        // Output is lowercase with two digits per byte, so -1 becomes ff and -128 becomes 80.
        assertEquals("0aff007f80", SdkHelpers.toHexString(bytes))
        assertEquals("", SdkHelpers.toHexString(ByteArray(0)))
        // Parsing accepts either case. An odd length, or a non-hex digit in either position of a
        // pair, gives null rather than an exception.
        assertArrayEquals(bytes, SdkHelpers.hexToBytes("0aFF007f80"))
        assertArrayEquals(ByteArray(0), SdkHelpers.hexToBytes(""))
        assertNull(SdkHelpers.hexToBytes("0af"))
        assertNull(SdkHelpers.hexToBytes("0g"))
        assertNull(SdkHelpers.hexToBytes("g0"))
    }

    @Test
    fun keyVariantsMapBothWays() {
        // OutputPrefix values map in declaration order to TINK, CRUNCHY, CRUNCHY and NO_PREFIX, so
        // two prefixes share CRUNCHY. The reverse map sends NO_PREFIX to RAW.
        assertEquals(listOf(SivVariant.TINK, SivVariant.CRUNCHY, SivVariant.CRUNCHY, SivVariant.NO_PREFIX),
            OutputPrefix.values().map { SdkHelpers.outputPrefixToVariant(it) })
        assertEquals(listOf(OutputPrefix.TINK, OutputPrefix.CRUNCHY, OutputPrefix.RAW),
            SivVariant.values().map { SdkHelpers.variantToOutputPrefix(it) })
        // A null prefix throws GeneralSecurityException, while a null variant only has to throw
        // some exception.
        assertThrows(GeneralSecurityException::class.java) { SdkHelpers.outputPrefixToVariant(null) }
        assertThrows(Exception::class.java) { SdkHelpers.variantToOutputPrefix(null) }
        assertArrayEquals(intArrayOf(0, 1, 3, 2), EnumSwitchMap.switchMap)
    }

    @Test
    fun smallAnswers() {
        // The resource package name equals the test application's package.
        assertEquals("unnamed.program", SdkHelpers.getResourcePackageName2(RuntimeEnvironment.getApplication()))
        // Kind 3 prints SharingStarted.Lazily, while kind 4 falls back to the default Object
        // toString.
        assertEquals("SharingStarted.Lazily", BatchSender(3).toString())
        assertTrue(BatchSender(4).toString().startsWith("unnamed.BatchSender@"))
        // Kind 0 gives an empty JSON object, supports no class, and refuses infoFor with an
        // IllegalStateException.
        assertEquals("{}", BatchSender(0).json())
        assertFalse(BatchSender(0).isSupported(String::class.java))
        val error = assertThrows(IllegalStateException::class.java) { BatchSender(0).infoFor(String::class.java) }
        assertEquals("This should never be called.", error.message)

        val clock = BatchSender(0)
        val before = listOf(clock.nowMicros(), clock.elapsedRealtimeMicros(), clock.elapsedRealtimeMillis())
        Thread.sleep(2) // nowMicros follows the real monotonic clock ...
        SystemClock.sleep(1500) // ... the elapsed-realtime pair follows Robolectric's clock
        val after = listOf(clock.nowMicros(), clock.elapsedRealtimeMicros(), clock.elapsedRealtimeMillis())
        // Each entry is a later reading minus its earlier one. The 1500 ms of virtual sleep shows
        // as exactly 1,500,000 µs and 1500 ms. The real clock moved at least the 2 ms slept, that
        // is 2000 µs.
        val moved = after.zip(before).map { (a, b) -> a - b }
        assertTrue(moved[0] >= 2000L)
        assertEquals(1_500_000L, moved[1])
        assertEquals(1500L, moved[2])
    }
}
