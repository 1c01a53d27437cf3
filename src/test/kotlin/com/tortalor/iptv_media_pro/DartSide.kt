/*
 * Test helpers that stand in for the Dart side of the app and for a media host. DartSide records
 * every event the events channel sends and sends method calls, returning their replies. It also
 * moves Robolectric's main-looper clock in small steps while letting real threads run, so players
 * that load over HTTP make progress. MediaServer is a loopback HTTP server whose routes the tests
 * define and whose incoming requests they inspect afterwards.
 */
package com.tortalor.iptv_media_pro

import android.os.Looper
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the player channels against a started MainActivity. */
class DartSide(private val activity: MainActivity) {
    /**
     * The engine must already exist, so the activity has to be set up before a DartSide is built;
     * otherwise the !! throws.
     */
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    val events = CopyOnWriteArrayList<Map<*, *>>()

    init {
        messenger.listen("com.tortalor/exoplayer_events", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
            }
        })
    }

    /** Calls [method] and returns its answer, or [NOT_IMPLEMENTED]. */
    fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        var answer: Any? = null
        messenger.invokeMethod("com.tortalor/exoplayer", method, mapOf(*args), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun notImplemented() {
                answer = NOT_IMPLEMENTED
            }
        })
        // Runs main-looper work that is already due, so a reply posted there arrives before the
        // answer is read; with no reply the result stays null.
        idle(0)
        return answer
    }

    /** Moves the clock by [ms], running what falls due, and gives background loaders real time too. */
    fun idle(ms: Long) {
        var left = ms
        do {
            // Steps of at most 10 ms: idle(25) runs 10, 10 and 5, and idle(0) still makes one
            // zero-length step because the loop is do-while.
            val step = minOf(left, 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // Each step also gives real threads, such as loaders and the server's handlers, 2 ms
            // of wall time, since they do not follow the fake clock.
            Thread.sleep(2)
            left -= step
        } while (left > 0)
    }

    /** Idles until an event from index [from] on matches [match], within [maxMs] of the clock. */
    fun await(maxMs: Long = 20_000, from: Int = 0, match: (Map<*, *>) -> Boolean): Map<*, *> {
        var waited = 0L
        while (events.drop(from).none(match)) {
            // Checked before each step, so the default 20 000 ms allows at most 2 000 steps of 10
            // ms; on timeout the IllegalStateException lists every event seen.
            check(waited < maxMs) { "no such event in $events" }
            idle(10)
            waited += 10
        }
        return events.drop(from).first(match)
    }

    fun eventsOf(kind: String) = events.filter { it["event"] == kind }

    /** Player [id] itself, for what the channels do not report (volume, speed, tracks). */
    fun player(id: Any?): ExoPlayer {
        // Reads private fields by reflection, so renaming playerService, players or
        // PlayerHolder.player breaks this helper; an unknown id makes the cast throw.
        val service = MainActivity::class.java.getDeclaredField("playerService").apply { isAccessible = true }.get(activity)
        val players = ExoPlayerService::class.java.getDeclaredField("players").apply { isAccessible = true }.get(service)
        return ((players as Map<*, *>)[id] as ExoPlayerService.PlayerHolder).player
    }

    companion object {
        val NOT_IMPLEMENTED = Any()

        /** [seconds] of a 440 Hz tone as 8 kHz mono 16-bit PCM WAV. */
        fun wav(seconds: Int): ByteArray {
            val rate = 8000
            val pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(rate * seconds) { pcm.putShort((Math.sin(it * 2 * Math.PI * 440 / rate) * 8000).toInt().toShort()) }
            // The standard 44-byte little-endian RIFF/WAVE header; its RIFF size is 36 plus the
            // data size, so for wav(3), 24 000 samples of 2 bytes, it reads 48 036 and the whole
            // file is 48 044 bytes.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + pcm.capacity()).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(pcm.capacity())
            return ByteArrayOutputStream().apply { write(header.array()); write(pcm.array()) }.toByteArray()
        }
    }
}

/** A local HTTP server on 127.0.0.1: [routes] answers each path; [requests] records what came in. */
class MediaServer(private val routes: Map<String, (HttpExchange) -> Unit>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<HttpExchange>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange)
            (routes[exchange.requestURI.path] ?: answer(404, ByteArray(0)))(exchange)
        }
        // A growing pool, so a route that blocks, like a held response, does not stop other
        // requests from being served.
        executor = Executors.newCachedThreadPool()
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        // With an empty body the length is sent as -1, which tells the server there is no body;
        // otherwise the exact byte count goes out before the bytes.
        fun answer(status: Int, body: ByteArray): (HttpExchange) -> Unit = { exchange ->
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }
}
