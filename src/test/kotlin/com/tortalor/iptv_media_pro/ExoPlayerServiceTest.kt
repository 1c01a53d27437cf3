/*
 * Drives the real player service end to end under Robolectric. Each test starts a MainActivity and
 * talks to it through DartSide as the Dart code would. The activity streams media from a
 * MediaServer built in the field initializer, which serves generated WAV, HLS playlists and
 * fragmented MP4. Time moves only when a test idles the main looper, so stall thresholds are
 * asserted in clock milliseconds. start() remembers every activity for tearDown, which first opens
 * the latch holding /held.wav requests, then destroys the activities and stops the server.
 */
package com.tortalor.iptv_media_pro

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.media3.common.C
import com.sun.net.httpserver.HttpExchange
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ExoPlayerServiceTest {
    /**
     * Holds /held.wav handlers, which never send headers, so those streams get no data until the
     * latch opens or 60 s of real time pass.
     */
    private val release = CountDownLatch(1)
    /**
     * Counts /jumping.m3u8 fetches: the first two list segments 0 to 9, every later one 1000 to
     * 1009, so the stream suddenly jumps ahead of the player.
     */
    private var jumps = 0
    /**
     * Routes for segments 0–9 and 1000–1009 are added so both windows of the jumping playlist
     * resolve.
     */
    private val server = MediaServer(mapOf(
        "/clip.wav" to MediaServer.answer(200, DartSide.wav(3)),
        "/long.wav" to MediaServer.answer(200, DartSide.wav(20)),
        "/page.html" to MediaServer.answer(200, "<html><body>Not a stream</body></html>".toByteArray()),
        "/busy.wav" to MediaServer.answer(503, ByteArray(0)),
        "/held.wav" to { _: HttpExchange -> release.await(60, TimeUnit.SECONDS); Unit },
        "/live.m3u8" to MediaServer.answer(200, livePlaylist(0)),
        "/jumping.m3u8" to { exchange: HttpExchange -> MediaServer.answer(200, livePlaylist(if (jumps++ < 2) 0 else 1000))(exchange) },
        "/init.mp4" to MediaServer.answer(200, Fmp4.init()),
    ) + (0 until 10).plus(1000 until 1010).associate { "/seg$it.m4s" to MediaServer.answer(200, Fmp4.segment(it)) })
    private val controllers = ArrayList<ActivityController<MainActivity>>()

    private fun start(): DartSide =
        DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers.add(it) }.get())

    /**
     * Relative paths are resolved on the local server; full http URLs pass unchanged, which the
     * proxy test needs.
     */
    private fun DartSide.open(id: Any?, path: String, vararg args: Pair<String, Any?>) =
        call("open", "id" to id, "url" to if (path.startsWith("http")) path else server.url(path), *args)

    @After
    fun tearDown() {
        release.countDown()
        controllers.forEach { it.destroy() }
        server.close()
    }

    @Test
    fun vodPlaysToTheEndWithPositionsHeadersAndUserAgent() {
        val dart = start()
        val id = dart.call("create")

        dart.open(id, "/clip.wav", "isLive" to false, "headers" to mapOf("X-Token" to "t1"))
        dart.await { it["state"] == "ended" }

        val states = dart.eventsOf("state").map { it["state"] }
        assertTrue(states.toString(), states.containsAll(listOf("buffering", "playing", "ended")))
        val positions = dart.eventsOf("position")
        // Every position event reports the 3 s clip's 3000 ms duration, and positions never go
        // backwards, since the list equals its sorted copy.
        assertTrue(positions.isNotEmpty() && positions.all { it["duration"] == 3000L })
        assertEquals(positions.map { it["position"] as Long }.sorted(), positions.map { it["position"] })
        assertEquals(3000L, dart.call("getDuration", "id" to id))
        assertTrue((dart.call("getPosition", "id" to id) as Long) >= 2900)
        // The first request must carry both the fixed User-Agent and the caller's header.
        val request = server.requests.first().requestHeaders
        assertEquals("IPTV Media Pro/1.0", request.getFirst("User-Agent"))
        assertEquals("t1", request.getFirst("X-Token"))
    }

    @Test
    fun liveHlsPlaylistPlaysWithLiveSettings() {
        val dart = start()
        val id = dart.call("create")

        dart.open(id, "/live.m3u8")
        dart.await { it["event"] == "position" }

        assertEquals(listOf("buffering", "playing"), dart.eventsOf("state").map { it["state"] }.distinct().take(2))
        assertTrue(dart.player(id).isCurrentMediaItemLive)
        // The item carries a 5 s target live offset, and getDuration reports the playlist's ten 1
        // s segments as 10 000 ms.
        assertEquals(5_000L, dart.player(id).currentMediaItem!!.liveConfiguration.targetOffsetMs)
        assertEquals(10_000L, dart.call("getDuration", "id" to id))
        assertTrue(server.requests.any { it.requestURI.path.endsWith(".m4s") })
        assertTrue(dart.eventsOf("error").isEmpty())
    }

    @Test
    fun controlsDriveThePlayer() {
        val dart = start()
        val id = dart.call("create")
        dart.open(id, "/long.wav", "isLive" to false)
        dart.await { it["state"] == "playing" }

        dart.call("pause", "id" to id)
        // 600 ms of clock lets the pause show up in events; the next 1000 ms must add no position
        // events, so positions stop while paused.
        dart.idle(600)
        assertEquals("paused", dart.eventsOf("state").last()["state"])
        val positionsWhilePaused = dart.eventsOf("position").size
        dart.idle(1000)
        assertEquals(positionsWhilePaused, dart.eventsOf("position").size)

        dart.call("seek", "id" to id, "position" to 10_000L)
        dart.idle(500)
        assertEquals(10_000.0, (dart.call("getPosition", "id" to id) as Long).toDouble(), 200.0)
        dart.call("setVolume", "id" to id, "volume" to 0.5)
        dart.call("setSpeed", "id" to id, "speed" to 1.5)
        // Volume and speed are read from the player because no event reports them.
        assertEquals(0.5f, dart.player(id).volume)
        assertEquals(1.5f, dart.player(id).playbackParameters.speed)
        dart.call("play", "id" to id)
        dart.await { it["event"] == "position" && it["position"] as Long > 10_000 }

        val before = dart.events.size
        dart.call("stop", "id" to id)
        assertTrue(dart.events.drop(before).contains(mapOf("event" to "state", "id" to id, "state" to "idle")))
        // Unknown methods answer notImplemented, and an unknown player id gives 0 for getPosition
        // rather than an error.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call("rewind", "id" to id))
        assertEquals(0L, dart.call("getPosition", "id" to 99))
    }

    @Test
    fun disposeReleasesOnceAndDisposeAllReleasesTheRest() {
        val dart = start()
        val ids = (1..3).map { dart.call("create") }
        dart.open(ids[0], "/long.wav", "isLive" to false)
        dart.await { it["event"] == "position" }

        dart.call("dispose", "id" to ids[0])
        // A second dispose of the same id must add no second disposed event.
        dart.call("dispose", "id" to ids[0])
        dart.idle(1000)
        assertEquals(listOf(ids[0]), dart.eventsOf("disposed").map { it["id"] })
        // The disposed event sits right after the last position event, so no position is sent for
        // a disposed player.
        assertEquals(dart.events.indexOfLast { it["event"] == "position" } + 1, dart.events.indexOfFirst { it["event"] == "disposed" })

        assertEquals(0L, dart.call("getDuration", "id" to ids[1]))
        dart.call("disposeAll")
        // disposeAll reports only the two still alive, so the whole list is the three ids once
        // each, in creation order.
        assertEquals(ids, dart.eventsOf("disposed").map { it["id"] })
    }

    @Test
    fun errorsAreClassifiedAndOnlyRetriableOnesRetried() {
        val dart = start()
        val missing = dart.call("create")
        val page = dart.call("create")
        val busy = dart.call("create")
        val dash = dart.call("create")

        dart.open(missing, "/missing.wav", "isLive" to false)
        dart.open(dash, "/missing.mpd")
        dart.open(page, "/page.html", "isLive" to false)
        dart.open(busy, "/busy.wav")
        val notFound = dart.await { it["event"] == "error" && it["id"] == missing }
        val stream = dart.await { it["event"] == "error" && it["id"] == page }
        dart.idle(3000)

        assertEquals(mapOf("code" to "NETWORK_ERROR", "httpCode" to 404, "isRecoverable" to false),
            notFound.filterKeys { it in setOf("code", "httpCode", "isRecoverable") })
        // One request only: a 404 is not retried.
        assertEquals(1, server.requests.count { it.requestURI.path == "/missing.wav" })
        assertEquals("STREAM_ERROR", stream["code"])
        assertEquals(false, stream["isRecoverable"])
        // The 503 is fetched at least three times in those 3 s, and none of it surfaces as an
        // error event.
        assertTrue(server.requests.count { it.requestURI.path == "/busy.wav" } >= 3)
        assertTrue(dart.eventsOf("error").none { it["id"] == busy })
        assertEquals(404, dart.await { it["event"] == "error" && it["id"] == dash }["httpCode"])
    }

    @Test
    fun behindLiveWindowRecoversAtTheLiveEdge() {
        val dart = start()
        val id = dart.call("create")

        dart.open(id, "/jumping.m3u8")
        // The jump sends the player to idle once; waiting only among events after that point then
        // requires playing again.
        dart.await { it["state"] == "idle" }
        dart.await(from = dart.events.size) { it["state"] == "playing" }

        assertTrue(dart.eventsOf("error").isEmpty())
        // Segment 1005 lies in the new 1000–1009 window, five 1 s segments before its end, in line
        // with the 5 s target offset the live test checks.
        assertTrue(server.requests.any { it.requestURI.path == "/seg1005.m4s" })
    }

    @Test
    fun stallWatchdogReportsOncePerStallAfterItsThreshold() {
        val dart = start()
        val live = dart.call("create")
        val vod = dart.call("create")

        dart.open(live, "/held.wav")
        dart.open(vod, "/held.wav", "isLive" to false)
        dart.idle(19_000)
        assertTrue(dart.eventsOf("error").isEmpty())
        // The live stall must be reported between 19 and 21 s of clock.
        val stall = dart.await(2_000) { it["event"] == "error" }
        dart.idle(27_000)

        assertEquals(mapOf("event" to "error", "id" to live, "code" to "NETWORK_ERROR",
            "message" to "Stream stalled — no data received", "isRecoverable" to true), stall)
        // By about 48 s the VOD stream is reported too, after the live one, and each exactly once.
        assertEquals(listOf(live, vod), dart.eventsOf("error").map { it["id"] })
        dart.idle(10_000)
        // Ten more seconds without data bring no repeat report for the same stall.
        assertEquals(2, dart.eventsOf("error").size)
    }

    @Test
    fun externalSubtitlesAddAnEnglishTextTrack() {
        val dart = start()
        val live = dart.call("create")
        val vod = dart.call("create")
        val vtt = "WEBVTT\n\n00:00.000 --> 00:02.000\nHello\n"

        dart.open(live, "/clip.wav", "subtitleContent" to vtt)
        dart.open(vod, "/clip.wav", "isLive" to false, "subtitleContent" to vtt)
        dart.await { it["state"] == "playing" && it["id"] == live }
        dart.await { it["state"] == "playing" && it["id"] == vod }

        for (id in listOf(live, vod)) {
            // Exactly one text track group exists, it is selected and it is marked English, for
            // both live and VOD.
            val text = dart.player(id).currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT }
            assertTrue(text.isSelected)
            assertEquals("en", text.getTrackFormat(0).language)
        }
        assertTrue(dart.eventsOf("error").isEmpty())
    }

    @Test
    fun proxyCarriesTheRequestWithHeaders() {
        val dart = start()
        val id = dart.call("create")
        val port = server.url("/").substringAfterLast(':').trimEnd('/').toInt()

        // The .invalid domain never resolves, so the stream can only arrive if the request really
        // goes through the proxy at the local server.
        dart.open(id, "http://media.invalid/clip.wav", "isLive" to false, "headers" to mapOf("X-Token" to "t2"),
            "proxyHost" to "127.0.0.1", "proxyPort" to port)
        dart.await { it["state"] == "playing" }

        val request = server.requests.single()
        assertEquals("media.invalid", request.requestHeaders.getFirst("Host"))
        assertEquals("IPTV Media Pro/1.0", request.requestHeaders.getFirst("User-Agent"))
        assertEquals("t2", request.requestHeaders.getFirst("X-Token"))
    }

    @Test
    fun televisionShortensTheLiveStallThreshold() {
        val context = RuntimeEnvironment.getApplication()
        for (setUp in listOf<() -> Unit>(
            { shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true) },
            { shadowOf(context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION) })) {
            setUp()
            val dart = start()
            dart.open(dart.call("create"), "/held.wav")
            // On a television the live stall is reported between 11 and 13 s instead of 19 to 21
            // s.
            dart.idle(11_000)
            assertTrue(dart.eventsOf("error").isEmpty())
            dart.await(2_000) { it["event"] == "error" }
            // Clears the leanback feature so the second round tests the UI mode alone.
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
        }
    }

    /** A live playlist (no end) of ten 1 s segments from [first]. */
    private fun livePlaylist(first: Int) = ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$first\n" +
        "#EXT-X-MAP:URI=\"init.mp4\"\n" + (first until first + 10).joinToString("") { "#EXTINF:1.0,\nseg$it.m4s\n" }).toByteArray()

    /** Fragmented MP4 of one 8 kHz mono 16-bit PCM ('sowt') track: an init segment and 1 s segments. */
    private object Fmp4 {
        // Each box is a big-endian 32-bit size that includes the 8-byte header, then its
        // four-character type, then its parts joined in order.
        private fun box(type: String, vararg parts: ByteArray): ByteArray {
            val payload = parts.fold(ByteArray(0)) { all, part -> all + part }
            return ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()
        }

        private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).apply { values.forEach { putInt(it) } }.array()

        // The init segment holds no samples: its sample tables are empty and the samples arrive in
        // each segment's own fragment.
        fun init(): ByteArray {
            val sowt = box("sowt", ByteArray(6) + byteArrayOf(0, 1) + ByteArray(8) + byteArrayOf(0, 1, 0, 16) + ints(0, 8000 shl 16))
            val stbl = box("stbl", box("stsd", ints(0, 1), sowt), box("stts", ints(0, 0)), box("stsc", ints(0, 0)),
                box("stsz", ints(0, 0, 0)), box("stco", ints(0, 0)))
            val mdia = box("mdia", box("mdhd", ints(0, 0, 0, 8000, 0), byteArrayOf(0x55, 0xC4.toByte(), 0, 0)),
                box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13)), box("minf", stbl))
            val trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, 0), ByteArray(60)), mdia)
            return box("ftyp", "isom".toByteArray(), ints(0), "isom".toByteArray()) +
                box("moov", box("mvhd", ints(0, 0, 0, 1000, 0), ByteArray(76), ints(2)), trak,
                    box("mvex", box("trex", ints(0, 1, 1, 0, 0, 0))))
        }

        fun segment(index: Int): ByteArray {
            val pcm = DartSide.wav(1).copyOfRange(44, 44 + 16_000)
            fun moof(dataOffset: Int) = box("moof", box("mfhd", ints(0, index + 1)), box("traf",
                box("tfhd", ints(0x020000, 1)), box("tfdt", ints(1 shl 24, 0, index * 8000)),
                box("trun", ints(0x000301, 1, dataOffset, 8000, pcm.size))))
            // moof is built once with offset 0 only to measure it; its size does not depend on the
            // offset, so adding the 8-byte mdat header gives the distance from the start of moof
            // to the first PCM byte.
            return moof(moof(0).size + 8) + box("mdat", pcm)
        }
    }
}
