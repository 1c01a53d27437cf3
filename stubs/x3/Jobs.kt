// Stand-in for a coroutines library's job classes (not served under these names), handing on to
// kotlinx-coroutines.
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package x3

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/** A job. */
interface s0_2

/** State of a job that has not completed. */
object m0_2

/** Job [job]. */
open class c1_2(@JvmField val job: Job) : s0_2 {
    /** Makes [parent] the parent: this job is cancelled with it. */
    fun C(parent: s0_2?) {
        (parent as c1_2?)?.job?.invokeOnCompletion(true, true) { job.cancel() }
    }

    /** Runs [node]'s handler on completion (or on cancelling, with [onCancelling]). */
    fun D(onCancelling: Boolean, invokeImmediately: Boolean, node: o0_2) =
        job.invokeOnCompletion(onCancelling, invokeImmediately) { node.handler(it) }
}

/** A completable deferred; kotlinx's is always active, so [active] is true. */
class l_2(active: Boolean) : c1_2(CompletableDeferred<Any?>()) {
    private val deferred get() = job as CompletableDeferred<Any?>

    /** The value once completed, [m0_2] until then. */
    fun z(): Any? = if (deferred.isCompleted) deferred.getCompleted() else m0_2

    fun F(value: Any?) = deferred.complete(value)
}

/** A completion node. */
class o0_2(@JvmField val handler: (Throwable?) -> Unit)

object t_2 {
    /** The job key. */
    @JvmField
    val f: CoroutineContext.Key<Job> = Job
}

/** A coroutine scope. */
class u_2(private val scope: CoroutineScope) {
    fun e() = Context(scope.coroutineContext)

    class Context(private val context: CoroutineContext) {
        /** The job under [key], or null. */
        fun i(key: CoroutineContext.Key<Job>): s0_2? = context[key]?.let(::c1_2)
    }
}
