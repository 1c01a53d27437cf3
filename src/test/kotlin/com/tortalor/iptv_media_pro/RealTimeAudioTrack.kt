/*
 * A Robolectric shadow for AudioTrack that makes playback take clock time. The head position
 * advances at the sample rate while playing and stops on pause. Writes are cut to the free buffer
 * space, so players see buffering and progress as on a device.
 */
package com.tortalor.iptv_media_pro

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's audio track plays whatever it is given at once; this one plays PCM at its rate on
 * Robolectric's clock and takes no more than its buffer holds, as a device's does.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var playingSince = -1L

    /**
     * Frames played: those before the last pause plus clock time since play at the sample rate,
     * capped at all frames written; 250 ms at 8000 Hz adds 2000 frames.
     */
    private fun played() = minOf(
        super.getPlaybackHeadPosition().toLong(),
        playedFrames + if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000
    )

    @Implementation
    override fun getPlaybackHeadPosition() = played().toInt()

    @Implementation
    override fun play() {
        super.play()
        // Keeps the first start time when play is called again while already playing.
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    fun pause() {
        playedFrames = played()
        playingSince = -1
        Shadow.directlyOn<Any, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frameSize = track.channelCount * 2
        // Free bytes: buffer frames minus frames written but not yet played, times channels × 2
        // bytes per 16-bit sample.
        val room = (track.bufferSizeInFrames - (super.getPlaybackHeadPosition() - played())) * frameSize
        return super.native_write_native_bytes(buffer, position, minOf(size, room.toInt()), format, blocking)
    }
}
