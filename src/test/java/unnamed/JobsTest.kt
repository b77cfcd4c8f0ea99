/*
 * Tests small coroutine, stream and transition helpers in SdkHelpers one at a time, each on
 * objects built inside the test rather than through the SDK runtime. Completion handlers are
 * registered on a JobImpl and observed through a node that records every cause it gets.
 * Cancellation is checked through ensureActive. A TransitionRemover is run against a TransitionMap
 * that two scene roots share.
 */
package unnamed

import android.widget.FrameLayout
import java.io.File
import java.util.concurrent.CancellationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /** Records every cause it is invoked with. */
    private class RecordingNode(override val isOnCancelling: Boolean = false) : CompletionNode {
        /**
         * Causes are appended in call order, so a single entry proves the handler ran exactly
         * once.
         */
        val causes = ArrayList<Throwable?>()
        override fun invoke(cause: Throwable?) { causes.add(cause) }
    }

    @Test
    fun completionHandlerRunsOnceWithCauseAndNotAfterDispose() {
        val impl = JobImpl()
        val node = RecordingNode()
        SdkHelpers.invokeOnCompletionHandler(impl, true, node)
        assertTrue("not run before completion", node.causes.isEmpty())
        val boom = IllegalStateException("boom")
        assertTrue(impl.job.completeExceptionally(boom))
        // A second completion attempt on an already completed job does not invoke the handler
        // again, so only the first cause is recorded.
        impl.job.completeExceptionally(IllegalArgumentException("again"))
        assertEquals(listOf<Throwable?>(boom), node.causes)

        val disposedImpl = JobImpl()
        val disposedNode = RecordingNode()
        // Disposing right after registration, before the job completes, unhooks the node so
        // completion never reaches it.
        SdkHelpers.invokeOnCompletionHandler(disposedImpl, true, disposedNode).dispose()
        disposedImpl.job.completeExceptionally(boom)
        assertTrue("disposed handler must not run", disposedNode.causes.isEmpty())
    }

    @Test
    fun ensureActivePassesWhileActiveAndThrowsTheJobsCancellation() {
        val impl = JobImpl()
        SdkHelpers.ensureActive(impl)
        // A context whose get returns null for every key holds no job, and ensureActive lets it
        // pass.
        SdkHelpers.ensureActive(object : JobContext { override fun get(key: JobKey): Any? = null })

        val cause = CancellationException("stopped")
        impl.job.cancel(cause)
        val thrown = assertThrows(CancellationException::class.java) { SdkHelpers.ensureActive(impl) }
        // The very exception given to cancel is rethrown, not a wrapper around it.
        assertSame(cause, thrown)
    }

    @Test
    fun wrapNullableStoresSentinelForNullAndTheValueOtherwise() {
        // A null value is replaced by the NullSentinel object, and any other value is kept by
        // identity.
        assertSame(NullSentinel, SdkHelpers.wrapNullable(null).value)
        val value = Any()
        assertSame(value, SdkHelpers.wrapNullable(value).value)
    }

    @Test
    fun invokeWithCallbackDeliversTheActionsValueToTheCompletion() {
        val received = ArrayList<Any?>()
        // The action calls its callback synchronously, so the completion has already run when the
        // assertion checks it.
        SdkHelpers.invokeWithCallback({ callback -> callback("result") }) { received.add(it) }
        assertEquals(listOf<Any?>("result"), received)
    }

    @Test
    fun buildInputStreamReadsThePlainFileAndRejectsTransforms() {
        val file = File.createTempFile("jobs-test", ".bin")
        try {
            val bytes = byteArrayOf(1, 2, 3, 0x7f, -1)
            file.writeBytes(bytes)
            // An empty transform list reads the file's bytes unchanged, including 0x7f and the
            // negative byte -1.
            val plain = StreamSpec(FileBackend(), file, ArrayList(), emptyList())
            SdkHelpers.buildInputStream(plain).use { assertEquals(bytes.toList(), it.readBytes().toList()) }

            // Naming any transform makes buildInputStream throw instead of opening the file.
            val transformed = StreamSpec(FileBackend(), file, arrayListOf<Any?>("gzip"), emptyList())
            assertThrows(UnsupportedOperationException::class.java) { SdkHelpers.buildInputStream(transformed) }
        } finally {
            file.delete()
        }
    }

    @Test
    fun onTransitionRemovedDropsTheTransitionAndDetachesTheRemover() {
        val root = FrameLayout(RuntimeEnvironment.getApplication())
        val otherRoot = FrameLayout(RuntimeEnvironment.getApplication())
        val removed = TransitionItem()
        val kept = TransitionItem()
        // The removed item sits under both roots, so the test can show that only the remover's own
        // root loses it.
        val map = TransitionMap().apply {
            put(root, arrayListOf(removed, kept))
            put(otherRoot, arrayListOf(removed))
        }
        val remover = TransitionRemover(TransitionHolder(root), map)
        val otherListener = object : TransitionListenerBase() {
            override fun onTransitionRemoved(transition: TransitionItem) {}
        }
        removed.listeners.addAll(listOf(remover, otherListener))

        remover.onTransitionRemoved(removed)

        assertEquals(listOf(kept), map[root])
        assertEquals("other scene roots untouched", listOf(removed), map[otherRoot])
        // The remover takes itself off the transition's listeners and leaves the other listener in
        // place.
        assertEquals(listOf<TransitionListenerBase>(otherListener), removed.listeners)
    }
}
