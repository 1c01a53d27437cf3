/*
 * Tests TaggedHolder, one class that takes a different role depending on what it is built with.
 * Its roles are a call dispatcher, a registry builder, an action-mode callback wrapper, a
 * data-store initializer, an actor set-up, a migration callback, key and parameter builders, a
 * result capture and a logger. The tests read and set its first to fourth fields directly, so each
 * one fixes which field a role keeps its state in. message() expects a GeneralSecurityException
 * and returns its text, which most builder checks compare.
 */
package storage

import android.content.Context
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.c0_2
import h2.c_2
import h2.e_2
import h2.f0_2
import h2.g0_2
import h2.j0_2
import h2.l0_2
import h2.t_2
import h2.v_2
import i2.k_2
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.Proxy
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import k4.Call
import k4.Callback
import k4.Client
import k4.g_2
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import m0.c_2 as Data
import m0.m0_2
import o2.a_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import z1.i_2
import z1.j_2

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun message(block: () -> Unit) = assertThrows(GeneralSecurityException::class.java, block).message

    /** An implementation of [type] that records each call and answers 0 or null. */
    private fun <T> fake(type: Class<T>, calls: MutableList<String> = ArrayList()): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            calls.add(method.name + (args?.toList() ?: ""))
            // Int methods get 0 because a proxy cannot return null for a primitive; every other
            // method gets null.
            if (method.returnType == Int::class.javaPrimitiveType) 0 else null
        })

    // Call dispatcher (kind 1)
    private inner class Dispatcher {
        val holder = TaggedHolder(1)
        val client = Client(holder)
        val ready get() = holder.second as ArrayDeque<g_2>
        val running get() = holder.third as ArrayDeque<g_2>
        val failures = ArrayList<IOException>()
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failures.add(e)
            }
        }

        // Each call counts toward the given host counter; calls that share one counter are on the
        // same host.
        fun call(host: AtomicInteger, work: () -> Unit = {}) = g_2(Call(client, Runnable(work)), callback, host)
    }

    @Test
    fun dispatcherRunsQueuedCallsAtMostFivePerHost() {
        val dispatcher = Dispatcher()
        val gate = CountDownLatch(1)
        val threads = ArrayList<String>()
        val hostA = AtomicInteger()
        val hostB = AtomicInteger()
        val work: () -> Unit = { gate.await(); synchronized(threads) { threads.add(Thread.currentThread().name) } }
        val calls = List(7) { dispatcher.call(hostA, work) } + dispatcher.call(hostB, work)
        dispatcher.ready.addAll(calls)

        dispatcher.holder.promoteAndExecute()
        // Only five of host A's seven calls run, while host B's call is not held back by A's
        // limit; A's other two stay ready.
        assertEquals(calls.take(5) + calls.last(), dispatcher.running.toList())
        assertEquals(calls.subList(5, 7), dispatcher.ready.toList())
        gate.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls under the holder's monitor until every call has run and left both queues, failing
        // after 10 s of wall time.
        while (synchronized(dispatcher.holder) { dispatcher.running.isNotEmpty() || dispatcher.ready.isNotEmpty() }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }

        // All eight ran, each on a thread with the dispatcher's name, and A's counter is back to
        // 0.
        assertEquals(List(8) { "OkHttp Dispatcher" }, synchronized(threads) { threads.toList() })
        assertEquals(0, hostA.get())
    }

    @Test
    fun dispatcherCapsRunningCallsAndFailsRejectedOnes() {
        val capped = Dispatcher()
        // An executor that is already shut down rejects every task.
        capped.holder.first = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, SynchronousQueue()).apply { shutdown() }
        val busy = Dispatcher()
        val gate = CountDownLatch(1)
        busy.ready.addAll(List(70) { busy.call(AtomicInteger()) { gate.await() } })

        busy.holder.promoteAndExecute()
        // Seventy calls on seventy hosts: 64 run at once and 6 wait, so a total cap applies apart
        // from the per-host one.
        assertEquals(64, busy.running.size)
        assertEquals(6, busy.ready.size)
        gate.countDown()

        val host = AtomicInteger()
        val rejected = capped.call(host)
        capped.ready.add(rejected)
        capped.holder.promoteAndExecute()
        // A rejected call fails through its callback with an InterruptedIOException that is also
        // stored on the call, and it leaves running with its host count restored.
        assertEquals("executor rejected", capped.failures.single().message)
        assertTrue(capped.failures.single() is InterruptedIOException)
        assertSame(capped.failures.single(), rejected.g.failure)
        assertTrue(capped.running.isEmpty())
        assertEquals(0, host.get())
        assertThrows(AssertionError::class.java) { capped.holder.finishCall(capped.call(host)) }
    }

    // Serialization registry builder (kind 2)
    @Test
    fun registryBuilderIgnoresEqualRegistrationsAndRejectsOthers() {
        val parse: (f0_2) -> Any = { it }
        val registry = l0_2()
        registry.b[j0_2(f0_2::class.java, "key")] = c_2("key", parse)
        val builder = TaggedHolder(registry)

        // Same key and same parse lambda make an equal registration, which is accepted without a
        // duplicate.
        builder.registerParser(c_2("key", parse))
        builder.registerSerializer(e_2(String::class.java) { object : f0_2 {} })
        builder.registerParserForG(t_2("key") { it })
        builder.registerSerializerForG(v_2(String::class.java) { object : g0_2 {} })
        // Each of the four maps ends with one entry, while the registry's a and d stay empty.
        assertEquals(listOf(1, 1, 1, 1), listOf(builder.first, builder.second, builder.third, builder.fourth).map { (it as Map<*, *>).size })
        assertTrue(registry.a.isEmpty() && registry.d.isEmpty())

        // A parser built with a new lambda is not equal to the registered one, so reusing the key
        // throws, naming the key.
        assertEquals("Attempt to register non-equal parser for already existing object of type: " +
            j0_2(f0_2::class.java, "key"), message { builder.registerParser(c_2("key") { it }) })
        // The earlier registrations used fresh lambdas, so each repeat here is non-equal and must
        // throw too.
        message { builder.registerSerializer(e_2(String::class.java) { object : f0_2 {} }) }
        message { builder.registerParserForG(t_2("key") { it }) }
        message { builder.registerSerializerForG(v_2(String::class.java) { object : g0_2 {} }) }
    }

    // Action-mode callback wrapper (kind 4)
    @Test
    fun actionModeCallbackSeesCachedWrappers() {
        val seen = ArrayList<Any>()
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu) = seen.addAll(listOf(mode, menu))
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = seen.addAll(listOf(mode, item))
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
            override fun onDestroyActionMode(mode: ActionMode) {}
        }
        val modeCalls = ArrayList<String>()
        val mode = fake(l.a_2::class.java, modeCalls)
        val itemCalls = ArrayList<String>()
        val menu = fake(m.n_2::class.java)
        val holder = TaggedHolder(context, callback)

        assertTrue(holder.onCreateActionMode(mode, menu))
        // The second create with the same mode must reuse the cached wrappers.
        assertTrue(holder.onCreateActionMode(mode, menu))
        assertTrue(holder.onActionItemClicked(mode, fake(a0.a_2::class.java, itemCalls)))

        val wrapper = seen[0] as l.e_2
        assertSame(mode, wrapper.b)
        // seen holds mode and menu from both creates, then mode and item from the click: the same
        // mode wrapper three times and the same menu wrapper twice.
        assertEquals(listOf(wrapper, seen[1], wrapper, seen[1], wrapper), seen.take(5))
        // Setting the title and reading the item id pass through the wrappers to the fakes, which
        // record only these calls.
        wrapper.title = "Edit"
        (seen[5] as MenuItem).itemId
        assertEquals(listOf("setTitle[Edit]"), modeCalls)
        assertEquals(listOf("getItemId"), itemCalls)
        assertNotSame(wrapper, holder.getActionModeWrapper(fake(l.a_2::class.java)))
    }

    // Data-store initializer (kind 5)
    @Test
    fun dataStoreInitializerMigratesOnceUnderItsLock() {
        val store = m0_2(Data(mapOf("v" to 1)))
        var runs = 0
        var fail = true
        val migration: (Data) -> Data = { data ->
            runs++
            if (fail) throw IllegalStateException("disk full")
            Data(data.values + ("v" to 2))
        }
        val initializer = TaggedHolder(store, listOf(migration))

        assertThrows(IllegalStateException::class.java) { runBlocking { initializer.runIfNeeded() } }
        // A failed run leaves the deferred in second incomplete, so the migration can run again.
        assertFalse((initializer.second as CompletableDeferred<*>).isCompleted)
        fail = false
        runBlocking {
            initializer.runIfNeeded()
            initializer.runIfNeeded()
        }

        // Two runs in all, the failure and one success; the third runIfNeeded does nothing.
        assertEquals(2, runs)
        assertEquals(Data(mapOf("v" to 2)), store.stored)
        // The migrated data is both written to the store and published as its current value.
        assertEquals(store.stored, store.l.value)
        val plain = m0_2(Data(mapOf("v" to 3)))
        // With no migrations, initialize publishes the stored data unchanged.
        runBlocking { TaggedHolder(plain, emptyList<Any>()).initialize() }
        assertEquals(Data(mapOf("v" to 3)), plain.l.value)
    }

    // Actor set-up (kind 6)
    @Test
    fun actorCompletionTellsOnCompleteAndClosesTheChannel() {
        val job = Job()
        val causes = ArrayList<Throwable?>()
        val consumer = object : m0.j0_2 {}
        val actor = TaggedHolder(CoroutineScope(job), { causes.add(it) }, consumer)
        val jobless = TaggedHolder(object : CoroutineScope {
            override val coroutineContext = EmptyCoroutineContext
        }, { causes.add(it) }, consumer)

        assertFalse((actor.third as Channel<*>).isClosedForSend)
        job.cancel(CancellationException("scope ended"))

        // Cancelling the scope's job hands onComplete its cause exactly once and closes the
        // channel in third for sending.
        assertEquals("scope ended", causes.single()?.message)
        assertTrue((actor.third as Channel<*>).isClosedForSend)
        // A scope without a Job has nothing to close the channel.
        assertFalse((jobless.third as Channel<*>).isClosedForSend)
    }

    // Encrypted-preferences migration callback (kind 8)
    @Test
    fun migrationCallbackFlagsSuccessAndResetsOnlyWhenAsked() {
        fun prefs(name: String) = context.getSharedPreferences(name, 0).apply { edit().putString("token", "x").commit() }
        val outcomes = ArrayList<Any?>()
        val callback = object : p2.i_2<Void?> {
            override fun onSuccess(result: Void?) {
                outcomes.add("success")
            }

            override fun b(error: Exception) {
                outcomes.add(error)
            }
        }
        val ok = prefs("ok")
        val reset = prefs("reset")
        val kept = prefs("kept")

        TaggedHolder(p2.c_2(p2.c_2.Options(false)), ok, callback, "AES").onSuccess(null)
        TaggedHolder(p2.c_2(p2.c_2.Options(true)), reset, callback, "AES").b(Exception("bad key"))
        val cause = Exception("bad key")
        TaggedHolder(p2.c_2(p2.c_2.Options(false)), kept, callback, "AES-GCM").b(cause)

        // Success keeps the data and adds the migrated flag.
        assertEquals(mapOf("token" to "x", "ENCRYPTED_PREFERENCES_MIGRATED" to true), ok.all)
        // A failure with reset clears the data, sets the flag and is reported as success.
        assertEquals(mapOf("ENCRYPTED_PREFERENCES_MIGRATED" to true), reset.all)
        assertEquals(mapOf("token" to "x"), kept.all)
        assertEquals(listOf("success", "success"), outcomes.take(2))
        val failure = outcomes[2] as Exception
        // A failure without reset keeps the data and reports a new exception naming the algorithm,
        // with the original as its cause.
        assertEquals("Migration failed after algorithm change (AES-GCM). Enable resetOnError=true or call deleteAll().", failure.message)
        assertSame(cause, failure.cause)
    }

    // HMAC parameters builder
    @Test
    fun hmacParametersCheckEverySize() {
        // Sets the four fields directly, past any setter, so buildHmacParameters alone must catch
        // each bad value.
        fun build(keySize: Int?, tagSize: Int?, hash: k_2?, variant: i2.l_2? = i2.l_2()) =
            TaggedHolder(3, false).apply { first = keySize; second = tagSize; third = hash; fourth = variant }.buildHmacParameters()
        val variant = i2.l_2()

        assertEquals(i2.m_2(32, 16, variant, k_2.d), build(32, 16, k_2.d, variant))
        assertEquals("key size is not set", message { build(null, 16, k_2.d) })
        assertEquals("tag size is not set", message { build(32, null, k_2.d) })
        assertEquals("hash type is not set", message { build(32, 16, null) })
        assertEquals("variant is not set", message { build(32, 16, k_2.d, null) })
        // Keys must be at least 16 bytes and tags at least 10.
        assertEquals("Invalid key size in bytes 15; must be at least 16 bytes", message { build(15, 16, k_2.d) })
        assertEquals("Invalid tag size in bytes 9; must be at least 10 bytes", message { build(32, 9, k_2.d) })
        // Each hash has its own largest tag size: that size builds, and one more is rejected with
        // a message naming the hash.
        for ((hash, max) in listOf(k_2.b to 20, k_2.c to 28, k_2.d to 32, k_2.e to 48, k_2.f to 64)) {
            build(64, max, hash)
            assertEquals("Invalid tag size in bytes ${max + 1}; can be at most $max bytes for $hash",
                message { build(64, max + 1, hash) })
        }
    }

    // AES-CTR-HMAC AEAD key builder
    @Test
    fun aesCtrHmacKeyTakesItsPrefixFromTheVariantAndId() {
        fun bytes(size: Int) = c0_2(size).apply { e = a_2(ByteArray(size)) }
        fun build(variant: i_2, id: Int?, aes: c0_2? = bytes(16), hmac: c0_2? = bytes(32)) = TaggedHolder(9, false)
            .apply { first = j_2(16, 32, variant); second = aes; third = hmac; fourth = id }.buildAesCtrHmacAeadKey()

        // With variant i the prefix is 1 followed by the id's four big-endian bytes, with h it
        // starts with 0 instead, and with j there is no prefix and no id.
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), build(i_2.i, 0x01020304).outputPrefix.a)
        assertArrayEquals(byteArrayOf(0, 1, 2, 3, 4), build(i_2.h, 0x01020304).outputPrefix.a)
        assertArrayEquals(ByteArray(0), build(i_2.j, null).outputPrefix.a)
        assertEquals("Cannot build without parameters", message { TaggedHolder(9, false).buildAesCtrHmacAeadKey() })
        assertEquals("Cannot build without key material", message { build(i_2.j, null, hmac = null) })
        // The parameters ask for a 16-byte AES key and a 32-byte HMAC key, so 24 and 16 are
        // rejected.
        assertEquals("AES key size mismatch", message { build(i_2.j, null, aes = bytes(24)) })
        assertEquals("HMAC key size mismatch", message { build(i_2.j, null, hmac = bytes(16)) })
        // Variants i and h need an id, and j forbids one.
        assertEquals("Cannot create key without ID requirement with parameters with ID requirement", message { build(i_2.i, null) })
        assertEquals("Cannot create key with ID requirement with parameters without ID requirement", message { build(i_2.j, 7) })
    }

    // AES parameters builders
    @Test
    fun aesParametersBuildersCheckSizesInTheirOwnOrder() {
        val builder = TaggedHolder(11, false)
        builder.setKeySize(16)
        builder.setDefaultTagSize()

        // Each build checks its fields in its own order: the IV build reports the missing IV
        // first, the variant build the missing variant.
        assertEquals("IV size is not set", message { builder.buildIvTagParameters() })
        assertEquals("Variant is not set", message { builder.buildVariantIvTagParameters() })
        // setKeySize rejects 20 at once, before any build.
        assertThrows(java.security.InvalidAlgorithmParameterException::class.java) { builder.setKeySize(20) }
        // Only 12- or 16-byte IVs are taken.
        assertEquals("Invalid IV size in bytes 8; acceptable values have 12 or 16 bytes", message { builder.setIvSize(8) })
        builder.setIvSize(16)
        builder.fourth = i_2.j
        assertEquals(z1.m_2(16, 16, 16, i_2.j), builder.buildIvTagParameters())
        builder.setDefaultIvSize()
        // setDefaultIvSize gives 12, which shows in the second place of the result.
        assertEquals(z1.p_2(16, 12, 16, i_2.j), builder.buildVariantIvTagParameters())
        assertEquals("Key size is not set", message { TaggedHolder(10, false).buildVariantIvTagParameters() })
    }

    // Result capture, library file and log
    @Test
    fun resultsLibraryFileAndLog() {
        val result = TaggedHolder(0, false)
        result.success(42)
        // a stores the fixed code sqlite_error, the message and the details in second to fourth.
        result.a("details", "disk I/O error")
        assertEquals(listOf(42, "sqlite_error", "disk I/O error", "details"), listOf(result.first, result.second, result.third, result.fourth))

        // The library file is libflutter.so in the app's private lib directory.
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), result.findLibraryFile(context))

        val logger = TaggedHolder(0, false)
        Locale.setDefault(Locale.GERMANY)
        // Nothing is logged while fourth is null; only the call after it is set appears under the
        // flutter tag.
        logger.log("silent %d", 1)
        logger.fourth = i2.b_2()
        // The German default locale would print 1,5, so the expected 1.5 shows the log formats
        // without the default locale.
        logger.log("%d frames in %.1f s", 3, 1.5)
        assertEquals(listOf("3 frames in 1.5 s"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }
}
