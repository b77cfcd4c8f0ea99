/*
 * Wraps a kotlinx-coroutines job behind the project's own job and handler interfaces, and holds
 * small value types for callbacks, streams and scene transitions. JobImpl forwards state queries
 * and completion registration to its CompletableJob, and it answers every context lookup with
 * itself. registerHandler and HandlerReference adapt a CompletionNode to the plain function type
 * that invokeOnCompletion takes. SubscriberCallback forwards each value it receives into the
 * ResumeTarget held by its SubscriberState.
 */
package unnamed

import android.view.ViewGroup
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

interface JobHandle {
    val isActive: Boolean

    fun getCancellationException(): CancellationException

    fun invokeOnCompletion(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): Disposer
}

enum class JobKey { KEY }

interface JobContext {
    fun get(key: JobKey): Any?
}

fun interface Disposer {
    fun dispose()
}

/** A completion handler, handed in by the caller. */
interface CompletionNode {
    val isOnCancelling: Boolean

    fun invoke(cause: Throwable?)
}

/** The project's job, over a kotlinx-coroutines job; it is also its own JobContext. */
@OptIn(InternalCoroutinesApi::class)
class JobImpl(@JvmField val job: CompletableJob = Job()) : JobHandle, JobContext {
    override val isActive get() = job.isActive

    /**
     * This is valid only once the job is cancelling or done; on an active job, kotlinx-coroutines
     * throws IllegalStateException.
     */
    override fun getCancellationException() = job.getCancellationException()

    /**
     * JobKey has a single constant, so every lookup yields this job.
     */
    override fun get(key: JobKey): Any = this

    override fun invokeOnCompletion(onCancelling: Boolean, invokeImmediately: Boolean, handler: (Throwable?) -> Unit): Disposer =
        Disposer(job.invokeOnCompletion(onCancelling, invokeImmediately, handler)::dispose)

    /** As the generic path: the node says whether it runs on cancelling. */
    fun registerHandler(invokeImmediately: Boolean, node: CompletionNode) =
        invokeOnCompletion(node.isOnCancelling, invokeImmediately, node::invoke)
}

/** A reference to the node's invoke(Throwable), with the owner, name and signature that name it. */
class HandlerReference(
    val arity: Int,
    val node: CompletionNode,
    val owner: Class<*>,
    val name: String,
    val signature: String,
    val flags: Int,
    val kind: Int,
) : (Throwable?) -> Unit {
    /**
     * Passes the cause on to the node; the cause is null when the job completed normally.
     */
    override fun invoke(cause: Throwable?) = node.invoke(cause)
}

class ValueHolder(@JvmField val value: Any?)

object NullSentinel

fun interface Action {
    fun invoke(callback: SubscriberCallback)
}

fun interface ResumeTarget {
    fun resume(value: Any?)
}

class SubscriberState(@JvmField val completion: ResumeTarget)

/** Passes the value that the action gives it on to the subscriber's completion. */
class SubscriberCallback(private val state: SubscriberState) : (Any?) -> Unit {
    /**
     * Called by the Action, and the value reaches the ResumeTarget unchanged, null included.
     */
    override fun invoke(value: Any?) = state.completion.resume(value)
}

/** Where a stream comes from, and what wraps it. */
class StreamSpec(
    @JvmField val source: FileBackend,
    @JvmField val location: File,
    @JvmField val transforms: ArrayList<Any?>,
    @JvmField val interceptors: List<Any?>,
)

/** The project's file backend. */
class FileBackend {
    /**
     * Opens the file at once. FileInputStream throws FileNotFoundException when the file is
     * missing or unreadable, and the caller must close the stream.
     */
    fun open(location: File) = SourceStream(location)
}

class SourceStream(file: File) : FileInputStream(file)

/**
 * As with FilterInputStream, every read passes straight through to input.
 */
class TransformingStream(input: InputStream, @JvmField val transforms: List<Any?>) : FilterInputStream(input)

abstract class TransitionListenerBase {
    abstract fun onTransitionRemoved(transition: TransitionItem)
}

class TransitionItem {
    @JvmField val listeners = ArrayList<TransitionListenerBase>()

    /**
     * Removes only the first equal entry, then returns this item so that calls can be chained.
     */
    fun removeListener(listener: TransitionListenerBase) = apply { listeners.remove(listener) }
}

class TransitionHolder(@JvmField val sceneRoot: ViewGroup)

/** From a scene root to its running transitions. */
class TransitionMap : HashMap<ViewGroup, ArrayList<TransitionItem>>()

class StatusSymbol(val kind: Int, val name: String, val flag: Boolean)
