// Stand-in for a coroutines library's mutex (not served under these names), handing on to
// kotlinx-coroutines.
package f4

import kotlinx.coroutines.sync.Mutex

class d_2 {
    private val mutex = Mutex()

    suspend fun c() = mutex.lock()

    fun e(owner: Any?) = mutex.unlock(owner)
}

/** What runs when an actor completes, with the cause. */
fun interface g_2 {
    operator fun invoke(cause: Throwable?)
}
