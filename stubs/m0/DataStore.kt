// Stand-in for a data-store library's classes (not served under these names): a store of one value,
// its lock, its cache, the migration step and the actor's completion handler.
package m0

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import storage.TaggedHolder

/** The stored data. */
data class c_2(val values: Map<String, Any?>)

/** A store holding [stored]; [l] caches what was last read. */
class m0_2(var stored: c_2) {
    @JvmField
    val l = Cache()
    private val lock = Lock()

    fun g() = lock

    class Lock {
        private val mutex = Mutex()

        /** Runs [block] under the lock and returns its result. */
        suspend fun <T> b(block: suspend () -> T): T = mutex.withLock { block() }
    }

    class Cache {
        var value: c_2? = null
            private set

        fun q(data: c_2) {
            value = data
        }
    }

    companion object {
        /** Reads the current data. */
        @JvmStatic
        fun f(store: m0_2, hasLock: Boolean) = store.stored
    }
}

/**
 * Reads [store]'s data, applies [holder]'s pending migrations (its `third`, each a (c_2) -> c_2),
 * stores and returns the result. [completion] is the compiled lambda's continuation slot: unused.
 */
class l_2(private val store: m0_2, private val holder: TaggedHolder, completion: Any?) : suspend () -> c_2 {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): c_2 {
        var data = m0_2.f(store, true)
        for (migration in holder.third as List<*>) data = (migration as (c_2) -> c_2)(data)
        store.stored = data
        return data
    }
}

/** Completion handler of an actor: tells [onComplete] the cause, then closes [holder]'s channel. */
class a1_2(private val onComplete: (Throwable?) -> Unit, private val holder: TaggedHolder) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete(cause)
        (holder.third as Channel<*>).close(cause)
    }
}

/** The actor's consumer. */
interface j0_2
