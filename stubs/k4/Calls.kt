// Stand-in for an HTTP library's call classes (not served under these names): an async call runs its
// work on the dispatcher's executor, then tells the dispatcher it finished.
package k4

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import storage.TaggedHolder

/** HTTP client: [e] is its dispatcher. */
class Client(@JvmField val e: TaggedHolder)

/** A call of client [e]: [work] is what it does; [h] records why it failed. */
class Call(@JvmField val e: Client, private val work: Runnable) {
    var failure: IOException? = null
        private set

    fun h(error: IOException) {
        failure = error
    }

    fun execute() = work.run()
}

/**
 * OkHttp's Callback also has onResponse; this one has only onFailure.
 */
interface Callback {
    fun onFailure(call: Call, e: IOException)
}

/** Async call [g] with callback [e]; [f] counts the running calls to its host. */
class g_2(@JvmField val g: Call, @JvmField val e: Callback, @JvmField val f: AtomicInteger) : Runnable {
    override fun run() {
        try {
            g.execute()
        } finally {
            g.e.e.finishCall(this)
        }
    }
}
