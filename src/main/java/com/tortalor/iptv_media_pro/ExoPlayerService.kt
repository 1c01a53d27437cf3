/*
 * Bridges Flutter and ExoPlayer so Dart code can create, drive and dispose several video players,
 * each rendering into a Flutter texture. setup registers a method channel, whose calls pass
 * through handleMethodCall to createPlayer, openUrl, disposePlayer and the transport controls. It
 * also registers an event channel, whose sink receives the state, position, size and error maps
 * that sendEvent posts on the main thread. Players live in the shared players map keyed by an
 * increasing integer id, and each entry carries buffering bookkeeping that the playback listener
 * writes and a half-second ticker reads to report stalls. Buffer sizes, stall thresholds and
 * format handling depend on whether the device is detected as a TV and whether the opened stream
 * is live. Dart must call create before open, and dispose or destroy to release the player and its
 * texture.
 */
package com.tortalor.iptv_media_pro

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the players for one Flutter engine; nothing is registered with Flutter until setup is
 * called.
 */
class ExoPlayerService(
    private val context: Context,
    private val flutterEngine: FlutterEngine
) {
    /**
     * Channel names; the Dart side must use the same strings to reach the method handler and the
     * event stream.
     */
    companion object {
        private const val TAG = "ExoPlayerService"
        private const val METHOD_CHANNEL = "com.tortalor/exoplayer"
        private const val EVENT_CHANNEL = "com.tortalor/exoplayer_events"
    }

    /**
     * Set by the event channel's onListen and cleared by onCancel; while it is null, sendEvent
     * drops events rather than queueing them.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Maps a player id to its holder; once an id is missing here the player counts as disposed,
     * and its ticker stops rescheduling.
     */
    private val players = ConcurrentHashMap<Int, PlayerHolder>()
    /**
     * Ids start at 1 and only increment, so this instance does not hand out a disposed id again.
     */
    private var nextPlayerId = 1
    /**
     * Main-looper handler used to deliver events and to run each player's position ticker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ─── TV detection ────────────────────────────────────────────────────────
    private val isTV: Boolean by lazy { detectTV() }

    // ─── Buffering stall detection ───────────────────────────────────────────
    // Stall thresholds: live content uses a shorter threshold, shorter still on TV.
    private val liveStallThresholdMs: Long = if (isTV) 12_000L else 20_000L
    /**
     * Applies to holders opened with isLive false. The live threshold above reads isTV while the
     * object is constructed, so TV detection runs when the service is created rather than on first
     * use.
     */
    private val vodStallThresholdMs: Long = 45_000L

    /**
     * Per-player state: the player, its Flutter texture, and stall bookkeeping. A bufferingStartMs
     * of 0 means not buffering; any other value is the elapsedRealtime when buffering began.
     * bufferingStallEmitted limits the stall error to one per buffering episode, and isLive stays
     * true until openUrl sets it.
     */
    data class PlayerHolder(
        val player: ExoPlayer,
        val surfaceTextureEntry: TextureRegistry.SurfaceTextureEntry,
        var bufferingStartMs: Long = 0L,
        var bufferingStallEmitted: Boolean = false,
        var isLive: Boolean = true
    )

    // ─── TV detection ────────────────────────────────────────────────────────

    private fun detectTV(): Boolean {
        /**
         * The as? cast yields null if the service is unavailable, and the mode check below is then
         * simply false.
         */
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        /**
         * A television UI mode settles the answer without consulting package features.
         */
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        /**
         * Otherwise, a device that advertises the leanback feature also counts as a TV.
         */
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    // ─── Smart LoadControl builder ───────────────────────────────────────────
    // Prioritize time over size thresholds.

    private fun buildLoadControl(): DefaultLoadControl {
        // The TV profile keeps less in memory and starts playback after only 0.5 s is buffered.
        // Both profiles prioritize time thresholds, so buffering is bounded by duration rather
        // than by a byte target.
        return if (isTV) {
            // TV: smaller buffer targets
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    8_000,   // minBufferMs: 8s
                    30_000,  // maxBufferMs: never hold more than 30s in memory
                    500,     // bufferForPlaybackMs: 0.5s
                    2_000    // bufferForPlaybackAfterRebufferMs: resume sooner after stall
                )
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(10_000, true) // keep 10s of already-played data for seeks
                .build()
        } else {
            // The non-TV profile leaves the back buffer and the target byte size at the library
            // defaults. Loading can pause once 50 s is buffered and resumes when the buffer falls
            // toward 10 s.
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    10_000,  // minBufferMs: 10s
                    50_000,  // maxBufferMs: 50s hard cap
                    2_000,   // bufferForPlaybackMs: 2s
                    5_000    // bufferForPlaybackAfterRebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        }
    }

    // ─── Custom load-error retry policy ─────────────────────────────────────

    private fun buildLoadErrorPolicy(): LoadErrorHandlingPolicy {
        // A new instance is attached to the media source factory on every openUrl call, so it
        // governs every load made for that stream.
        return object : LoadErrorHandlingPolicy {
            private val maxRetries = 6
            private val initialDelayMs = 1_000L
            private val maxDelayMs = 5_000L // never wait longer than 5s

            /**
             * When a load fails and the source offers an alternative, excluding the failing track
             * is preferred over excluding the failing location, each for 10 s. Returning null
             * means no fallback, and the retry delay below decides what happens next.
             */
            override fun getFallbackSelectionFor(
                fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
                loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
            ): LoadErrorHandlingPolicy.FallbackSelection? {
                return when {
                    fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK) ->
                        LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, 10_000)
                    fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION) ->
                        LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION, 10_000)
                    else -> null
                }
            }

            /**
             * Gives every data type the same retry budget, which matches the errorCount cut-off in
             * getRetryDelayMsFor.
             */
            override fun getMinimumLoadableRetryCount(dataType: Int): Int = maxRetries

            /**
             * Returns C.TIME_UNSET to stop retrying and surface the error, or a delay in ms before
             * the next attempt. Permanent failures are recognized first; the retry count and
             * backoff are applied after that.
             */
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                val cause = loadErrorInfo.exception

                // UnrecognizedInputFormatException: retrying will fail the same way — cancel immediately.
                if (cause is UnrecognizedInputFormatException) {
                    return C.TIME_UNSET
                }

                // The HTTP status may arrive as the exception itself or wrapped one level deep. A
                // deeper wrapping is not inspected and falls through to the normal backoff.
                val invalidResponse = when {
                    cause is androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException -> cause
                    cause.cause is androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException ->
                        cause.cause as androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
                    else -> null
                }
                if (invalidResponse != null) {
                    val code = invalidResponse.responseCode
                    // Don't retry on auth failure, not-found, or gone — these won't change
                    if (code == 403 || code == 404 || code == 410) {
                        return C.TIME_UNSET // Stop retrying
                    }
                }

                // errorCount counts this load's failures including the current one, so the first
                // retry sees 1.
                val errorCount = loadErrorInfo.errorCount
                // With maxRetries at 6, the seventh failure of the same load ends retrying.
                if (errorCount > maxRetries) return C.TIME_UNSET

                // Exponential backoff with the shift capped at 4: errorCount 1 gives 1000 ms, 2
                // gives 2000 and 3 gives 4000. Count 4 would give 8000 and counts 5 and 6 would
                // give 16000, but the cap below cuts all three to 5000.
                val delayMs = initialDelayMs * (1L shl (errorCount - 1).coerceAtMost(4))
                return minOf(delayMs, maxDelayMs)
            }
        }
    }

    /**
     * Builds an ExoPlayer, wires its video output into a new Flutter texture, registers it and
     * starts its listeners. It returns the id that Dart passes to every later call; no media is
     * loaded until open.
     */
    private fun createPlayer(): Int {
        // The current value is read first and then incremented, so the first player gets id 1.
        val id = nextPlayerId++

        val renderersFactory = DefaultRenderersFactory(context).apply {
            // Bundled extension decoders are tried before platform decoders. Decoder fallback lets
            // playback move to another decoder if the first one fails to initialise.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setEnableDecoderFallback(true)
        }

        // Adaptive selection switches variants by bandwidth. H.264 is only a preference, so other
        // codecs still play when no H.264 track exists, and the highest bitrate is not forced.
        val trackSelector = DefaultTrackSelector(
            context,
            AdaptiveTrackSelection.Factory()
        ).apply {
            setParameters(
                buildUponParameters()
                    // Prefer H.264
                    .setPreferredVideoMimeType(MimeTypes.VIDEO_H264)
                    .setForceHighestSupportedBitrate(false)
                    .build()
            )
        }

        val loadControl = buildLoadControl()

        // With noisy-audio handling enabled, the player pauses when audio output becomes noisy,
        // for example when headphones are unplugged.
        val player = ExoPlayer.Builder(context, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setHandleAudioBecomingNoisy(true)
            .build()

        player.skipSilenceEnabled = false
        // Scale-to-fit keeps the whole frame visible, letterboxing it rather than cropping.
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

        // The Dart side shows this entry's texture id, and ExoPlayer decodes into the Surface that
        // wraps it.
        val surfaceTextureEntry = flutterEngine.renderer.createSurfaceTexture()
        val surfaceTexture = surfaceTextureEntry.surfaceTexture()
        // Initial buffer size, kept until the first onVideoSizeChanged replaces it with the real
        // video dimensions.
        surfaceTexture.setDefaultBufferSize(1920, 1080)
        val surface = Surface(surfaceTexture)
        player.setVideoSurface(surface)

        // The holder is registered before the listeners start, so the first tick and the first
        // playback callback already find it.
        players[id] = PlayerHolder(player, surfaceTextureEntry)
        setupPlayerListeners(id, player, surfaceTextureEntry, surfaceTexture)
        // The created event carries both the player id and the texture id that the Dart side needs
        // for rendering.
        sendEvent(mapOf("event" to "created", "id" to id, "textureId" to surfaceTextureEntry.id()))

        return id
    }

    /**
     * Iterates over a snapshot of the keys because disposePlayer removes entries during the loop.
     */
    private fun disposeAll() {
        for (id in players.keys.toList()) {
            disposePlayer(id)
        }
    }

    /**
     * Unknown or already-disposed ids return without an event, so disposing twice emits only one
     * disposed event.
     */
    private fun disposePlayer(id: Int) {
        val holder = players.remove(id) ?: return
        // The surface is detached before the player is released, and the texture is released last,
        // once nothing renders into it.
        holder.player.setVideoSurface(null)
        holder.player.release()
        holder.surfaceTextureEntry.release()
        sendEvent(mapOf("event" to "disposed", "id" to id))
    }

    private fun openUrl(
        id: Int,
        url: String,
        headers: Map<String, String>?,
        autoPlay: Boolean,
        isLive: Boolean,
        subtitleContent: String? = null,
        proxyHost: String? = null,
        proxyPort: Int = 0
    ) {
        // Unknown ids are ignored. stop and clearMediaItems drop the previous stream, so the new
        // source starts from idle.
        val holder = players[id] ?: return
        holder.player.stop()
        holder.player.clearMediaItems()
        // Resets stall bookkeeping so that a stall from the previous stream neither carries over
        // nor suppresses a report for this one.
        holder.bufferingStartMs = 0L
        holder.bufferingStallEmitted = false
        // Stored so the ticker can pick the live or the VOD stall threshold.
        holder.isLive = isLive

        // Build data source — optionally routed through an HTTP proxy. DefaultDataSource serves the
        // subtitles' data: URI itself and hands HTTP to the factory below.
        val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(context, if (!proxyHost.isNullOrEmpty() && proxyPort > 0) {
            // Building an InetSocketAddress from a host name resolves that name here, when the
            // stream is opened.
            val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyHost, proxyPort))
            val okHttpClient = okhttp3.OkHttpClient.Builder()
                .proxy(proxy)
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
            OkHttpDataSource.Factory(okHttpClient).apply {
                // Null headers become an empty map, so no extra headers are sent.
                setDefaultRequestProperties(headers ?: emptyMap())
                setUserAgent("IPTV Media Pro/1.0")
            }
        } else {
            DefaultHttpDataSource.Factory().apply {
                setDefaultRequestProperties(headers ?: emptyMap())
                setConnectTimeoutMs(15_000)
                setReadTimeoutMs(30_000)
                // Allows redirects between http and https; the OkHttp branch gets the same
                // behaviour through followSslRedirects.
                setAllowCrossProtocolRedirects(true)
                setUserAgent("IPTV Media Pro/1.0")
            }
        })

        // A new policy is built for each open, although it keeps no state of its own between
        // loads.
        val loadErrorPolicy = buildLoadErrorPolicy()

        // Uri.parse does not validate the string.
        val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))

        // Live stream latency config — slow catch-up around the target offset
        if (isLive) {
            // Playback speeds up to 1.04x or slows to 0.96x to keep the position about 5 s behind
            // the live edge, within a 3 to 10 s window. This configuration only takes effect when
            // the stream itself is live.
            mediaItemBuilder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.04f)
                    .setMinPlaybackSpeed(0.96f)
                    .setMaxOffsetMs(10_000)
                    .setMinOffsetMs(3_000)
                    .setTargetOffsetMs(5_000)      // 5s from live edge
                    .build()
            )
        }

        // ── External subtitle injection ────────────────────────────────────
        // Inject VTT subtitle content as an ExoPlayer SubtitleConfiguration
        // so it renders on the video.
        if (!subtitleContent.isNullOrEmpty()) {
            // Encode VTT content as a data URI so ExoPlayer can read it
            val encoded = Base64.encodeToString(
                subtitleContent.toByteArray(Charsets.UTF_8), Base64.DEFAULT
            )
            // The URI holds the whole subtitle text, so its length grows with the file: about four
            // characters for every three bytes of UTF-8.
            val dataUri = android.net.Uri.parse(
                "data:text/vtt;base64,$encoded"
            )
            // Because the track is flagged as default, it is selected without any user choice; it
            // is tagged English whatever language the text is in.
            val subConfig = MediaItem.SubtitleConfiguration.Builder(dataUri)
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("en")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            // Replaces any subtitle list already on the builder, so each open carries at most one
            // external track.
            mediaItemBuilder.setSubtitleConfigurations(listOf(subConfig))
        }

        // Built once; the VOD branch derives a copy of it with the MIME type overridden.
        val mediaItem = mediaItemBuilder.build()

        // Both branches share the same data source and retry policy; they differ only in format
        // detection and extractor settings.
        val mediaSource = if (isLive) {
            // DefaultMediaSourceFactory infers HLS/DASH/Progressive from the media item
            @Suppress("UnstableApi")
            DefaultMediaSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                .createMediaSource(mediaItem)
        } else {
            // VOD (movies/series): progressive source with an explicit extractor factory. An unknown
            // MIME type keeps DefaultMediaSourceFactory from inferring HLS or DASH; it adds the
            // subtitle configurations, which ProgressiveMediaSource alone drops.
            @Suppress("UnstableApi")
            val extractorsFactory = DefaultExtractorsFactory()
                .setMatroskaExtractorFlags(MatroskaExtractor.FLAG_DISABLE_SEEK_FOR_CUES)
            // Without seeking to the Cues element, a Matroska file whose index comes after the
            // first cluster is treated as unseekable. In exchange, playback starts without an
            // extra read near the end of the file.
            @Suppress("UnstableApi")
            DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
                .setLoadErrorHandlingPolicy(loadErrorPolicy)
                .createMediaSource(mediaItem.buildUpon().setMimeType(MimeTypes.VIDEO_UNKNOWN).build())
        }

        // playWhenReady is set before prepare, so with autoPlay the stream starts as soon as
        // enough is buffered.
        holder.player.apply {
            setMediaSource(mediaSource)
            playWhenReady = autoPlay
            prepare()
        }
    }

    /**
     * Posts even when already on the main thread, so events keep their posting order. An event
     * that runs while no listener is attached is lost.
     */
    private fun sendEvent(event: Map<String, Any?>) {
        mainHandler.post { eventSink?.success(event) }
    }

    /**
     * Each branch reads its arguments and replies through result. A missing id makes the !! throw,
     * while an unknown id is ignored and still answered with success.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> {
                result.success(createPlayer())
            }
            "open" -> {
                // Reading the id as Number accepts it whether Dart encodes it as Int or Long.
                val id = call.argument<Number>("id")!!.toInt()
                val url = call.argument<String>("url")!!
                @Suppress("UNCHECKED_CAST")
                val headers = call.argument<Map<String, String>>("headers")
                // autoPlay and isLive default to true when omitted, so an unspecified stream is
                // treated as live.
                val autoPlay = call.argument<Boolean>("autoPlay") ?: true
                val isLive = call.argument<Boolean>("isLive") ?: true
                val subtitleContent = call.argument<String>("subtitleContent")
                // Optional proxy params
                val proxyHost = call.argument<String>("proxyHost")
                // proxyPort is read as Int rather than Number; when it is absent it becomes 0,
                // which disables the proxy.
                val proxyPort = call.argument<Int>("proxyPort") ?: 0
                openUrl(id, url, headers, autoPlay, isLive, subtitleContent, proxyHost, proxyPort)
                result.success(null)
            }
            "play" -> {
                val id = call.argument<Number>("id")!!.toInt()
                players[id]?.player?.play()
                result.success(null)
            }
            "pause" -> {
                val id = call.argument<Number>("id")!!.toInt()
                players[id]?.player?.pause()
                result.success(null)
            }
            "seek" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // The position is in milliseconds, the unit that seekTo expects.
                val position = call.argument<Number>("position")!!.toInt().toLong()
                players[id]?.player?.seekTo(position)
                result.success(null)
            }
            "setVolume" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // The value is passed through unchanged; the player's volume scale runs from 0 to
                // 1.
                val volume = call.argument<Number>("volume")!!.toDouble().toFloat()
                players[id]?.player?.volume = volume
                result.success(null)
            }
            "setSpeed" -> {
                val id = call.argument<Number>("id")!!.toInt()
                val speed = call.argument<Number>("speed")!!.toDouble().toFloat()
                players[id]?.player?.setPlaybackSpeed(speed)
                result.success(null)
            }
            "getPosition" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // An unknown id reports 0 rather than an error.
                val pos = players[id]?.player?.currentPosition ?: 0L
                result.success(pos)
            }
            "getDuration" -> {
                val id = call.argument<Number>("id")!!.toInt()
                val dur = players[id]?.player?.duration ?: 0L
                // C.TIME_UNSET appears while the duration is unknown, for example on live streams,
                // and is sent as 0 instead of the sentinel.
                result.success(if (dur == C.TIME_UNSET) 0L else dur)
            }
            "stop" -> {
                val id = call.argument<Number>("id")!!.toInt()
                // stop leaves the player registered; only dispose frees it.
                players[id]?.player?.stop()
                result.success(null)
            }
            "dispose" -> {
                val id = call.argument<Number>("id")!!.toInt()
                disposePlayer(id)
                result.success(null)
            }
            "disposeAll" -> {
                // Emits one disposed event per player.
                disposeAll()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Starts a 500 ms ticker on the main handler and attaches a Player.Listener. Both report
     * through sendEvent with the id captured here, and both look up the holder in players on each
     * call, so they notice disposal.
     */
    private fun setupPlayerListeners(
        id: Int,
        player: ExoPlayer,
        entry: TextureRegistry.SurfaceTextureEntry,
        surfaceTexture: SurfaceTexture
    ) {
        // Position polling + buffering stall detection ticker
        val positionUpdater = object : Runnable {
            override fun run() {
                val holder = players[id]
                // Position events are sent only while the player is actually playing; paused or
                // buffering players send none.
                if (holder?.player?.isPlaying == true) {
                    val position = holder.player.currentPosition
                    val duration = holder.player.duration.let {
                        if (it == C.TIME_UNSET) 0L else it
                    }
                    sendEvent(
                        mapOf(
                            "event" to "position",
                            "id" to id,
                            "position" to position,
                            "duration" to duration
                        )
                    )
                }

                // ── Buffering stall watchdog ───────────────────────────────
                // If the player has been in STATE_BUFFERING for longer than the
                // threshold, emit an error event so Flutter can react.
                if (holder != null && holder.bufferingStartMs > 0L && !holder.bufferingStallEmitted) {
                    // Example: a live stream on a TV starts buffering at 100000 ms. The first tick
                    // at or after 112000 emits the error, and later ticks skip it until buffering
                    // ends and a new episode starts.
                    val bufferingDuration = SystemClock.elapsedRealtime() - holder.bufferingStartMs
                    val threshold = if (holder.isLive) liveStallThresholdMs else vodStallThresholdMs
                    if (bufferingDuration >= threshold) {
                        holder.bufferingStallEmitted = true // emit once per stall episode
                        Log.w(TAG, "Player #$id buffering stall detected (${bufferingDuration}ms)")
                        sendEvent(
                            mapOf(
                                "event" to "error",
                                "id" to id,
                                "code" to "NETWORK_ERROR",
                                "message" to "Stream stalled — no data received",
                                "isRecoverable" to true
                            )
                        )
                    }
                }

                // Rescheduling stops once the id has been removed, which ends the loop after
                // dispose. Reopening the same player keeps the single existing loop.
                if (players.containsKey(id)) {
                    mainHandler.postDelayed(this, 500)
                }
            }
        }
        // The first tick runs 500 ms after creation.
        mainHandler.postDelayed(positionUpdater, 500)

        player.addListener(object : Player.Listener {
            // isPlaying is also false while buffering, so this can report paused although
            // playWhenReady is still true. onPlaybackStateChanged sends buffering as a separate
            // event.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val state = if (isPlaying) "playing" else "paused"
                sendEvent(mapOf("event" to "state", "id" to id, "state" to state))
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                val holder = players[id]
                // Track when buffering started so the position ticker can detect stalls
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // Only the first BUFFERING callback of an episode stamps the start time,
                        // so repeated callbacks do not restart the clock.
                        if (holder != null && holder.bufferingStartMs == 0L) {
                            holder.bufferingStartMs = SystemClock.elapsedRealtime()
                            holder.bufferingStallEmitted = false
                        }
                    }
                    else -> {
                        // Any state other than BUFFERING clears the stall timer
                        if (holder != null) {
                            // READY, IDLE and ENDED all end the episode, so the next BUFFERING
                            // starts a fresh count.
                            holder.bufferingStartMs = 0L
                            holder.bufferingStallEmitted = false
                        }
                    }
                }
                val state = when (playbackState) {
                    Player.STATE_IDLE      -> "idle"
                    Player.STATE_BUFFERING -> "buffering"
                    // READY is reported by intent, so a ready player with playWhenReady set shows
                    // as playing.
                    Player.STATE_READY     -> if (player.playWhenReady) "playing" else "paused"
                    Player.STATE_ENDED     -> "ended"
                    else                   -> "unknown"
                }
                sendEvent(mapOf("event" to "state", "id" to id, "state" to state))
            }

            override fun onPlayerError(error: PlaybackException) {
                // ERROR_CODE_BEHIND_LIVE_WINDOW (1002): player fell behind the live
                // edge. Auto-seek to live position instead of showing a fatal error.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    Log.w(TAG, "Player #$id behind live window — seeking to live edge")
                    // After an error the player is idle, so prepare is needed after moving to the
                    // default position, which for a live stream is the live edge.
                    player.seekToDefaultPosition()
                    player.prepare()
                    sendEvent(mapOf("event" to "state", "id" to id, "state" to "buffering"))
                    return
                }

                // Reduces the many ExoPlayer error codes to the four categories that Dart receives
                // as code.
                val errorCode = when (error.errorCode) {
                    // Container parsing errors — not recoverable
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
                        "STREAM_ERROR"
                    // Network / IO errors — retrying may work
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ->
                        "NETWORK_ERROR"
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ->
                        "DECODER_ERROR"
                    else -> "PLATFORM_ERROR"
                }

                val isStreamError = errorCode == "STREAM_ERROR"
                // Only the direct cause is inspected; any other error reports httpCode 0.
                val httpCode = (error.cause as? androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException)
                    ?.responseCode ?: 0
                // Example: a 404 arrives as ERROR_CODE_IO_BAD_HTTP_STATUS, so the code is
                // NETWORK_ERROR but isRecoverable is false. A timeout gives NETWORK_ERROR with
                // httpCode 0 and isRecoverable true.
                val isRecoverable = !isStreamError && httpCode != 403 && httpCode != 404 && httpCode != 410

                sendEvent(
                    mapOf(
                        "event" to "error",
                        "id" to id,
                        "code" to errorCode,
                        "message" to (error.message ?: "Unknown playback error"),
                        "isRecoverable" to isRecoverable,
                        "httpCode" to httpCode
                    )
                )
                Log.e(TAG, "Player #$id error [$errorCode] http=$httpCode recoverable=$isRecoverable: ${error.message}", error)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Matching the texture buffer to the decoded size replaces the initial
                    // 1920x1080 buffer. A zero width or height keeps the previous buffer size but
                    // is still reported.
                    surfaceTexture.setDefaultBufferSize(videoSize.width, videoSize.height)
                }
                sendEvent(
                    mapOf(
                        "event" to "videoSize",
                        "id" to id,
                        "width" to videoSize.width,
                        "height" to videoSize.height
                    )
                )
            }
        })
    }

    /**
     * Must run before any Dart call can arrive. The event sink stays null until the Dart side
     * listens, so events sent before that are dropped.
     */
    fun setup() {
        val methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        val eventChannel =
            EventChannel(flutterEngine.dartExecutor.binaryMessenger, EVENT_CHANNEL)

        methodChannel.setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }

        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // Replaces any earlier sink, so only the latest listener receives events.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }
            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    /**
     * Releases every player and texture and emits their disposed events. The channel handlers stay
     * registered, so a later create call still works.
     */
    fun destroy() {
        disposeAll()
    }
}
