/*
 * Runs a screen-capture live stream to an RTMP server. startStreaming connects, opens a bounded
 * tag channel drained by one sender coroutine, then builds the video encoder, GL pipeline, virtual
 * display and audio mixer in that order. Encoder and mixer callbacks both pass FLV tags through
 * enqueueTag, so every tag reaches the client through the same FIFO channel. stopStreaming tears
 * everything down and is reached from the caller, from a failed start and from the projection's
 * onStop. State flows expose status, and bitrate and duration are refreshed once per second while
 * streaming.
 */
package com.evmeza.streamsailor.core.encoder

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evmeza.streamsailor.core.rtmp.FlvMuxer
import com.evmeza.streamsailor.core.rtmp.FlvTag
import com.evmeza.streamsailor.core.rtmp.RtmpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns one streaming session's encoder, mixer, display and pipeline; the nullable fields stay null
 * until startStreaming sets them and are cleared again by stopStreaming.
 */
class ScreenRecorderEngine(
    private val config: StreamConfig,
    private val mediaProjection: MediaProjection,
    private val densityDpi: Int,
    private val isDeviceLandscape: Boolean = false
) {
    private val rtmpClient = RtmpClient()
    private val flvMuxer = FlvMuxer()

    private var videoEncoder: VideoEncoder? = null
    private var audioMixer: AudioCaptureMixer? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var glPipeline: StreamGlPipeline? = null

    /** True while broadcast is in BREAK mode (break card overlay + muted mic). */
    var isBreakActive: Boolean = false
        private set

    /**
     * Fixed at construction; AUTO takes the device orientation passed to the constructor, so later
     * device rotation does not change it.
     */
    val isLandscape: Boolean = when (config.orientation) {
        StreamOrientation.AUTO -> isDeviceLandscape
        StreamOrientation.LANDSCAPE -> true
        StreamOrientation.PORTRAIT -> false
    }

    private val scope = CoroutineScope(Dispatchers.IO)
    private var statsJob: Job? = null

    private val _isStreaming = MutableStateFlow(false)
    val isStreaming: StateFlow<Boolean> = _isStreaming.asStateFlow()

    private val _liveBitrateKbps = MutableStateFlow(0L)
    val liveBitrateKbps: StateFlow<Long> = _liveBitrateKbps.asStateFlow()

    private val _streamDurationSeconds = MutableStateFlow(0L)
    val streamDurationSeconds: StateFlow<Long> = _streamDurationSeconds.asStateFlow()

    private val _activeResolutionName = MutableStateFlow(config.resolution.displayName)
    val activeResolutionName: StateFlow<String> = _activeResolutionName.asStateFlow()

    // Dedicated sender coroutine decouples encoder threads from RTMP sending.
    // Encoder callbacks enqueue tags non-blockingly; channel delivery preserves FIFO order.
    private var tagChannel: Channel<FlvTag>? = null
    private var sendJob: Job? = null

    private var projectionCallback: MediaProjection.Callback? = null

    /** Human-readable reason for the most recent startStreaming() failure (e.g. missing stream key). */
    private var engineErrorMessage: String? = null

    /**
     * A message set by the engine wins; when it is null, such as after a failed connect, the RTMP
     * client's own message is reported.
     */
    val lastErrorMessage: String? get() = engineErrorMessage ?: rtmpClient.lastErrorMessage

    /**
     * Tags are silently discarded before start, after stop (channel is null) or once the client
     * reports it is disconnected.
     */
    private fun enqueueTag(tag: FlvTag) {
        val ch = tagChannel ?: return
        if (!rtmpClient.isConnectedState) return
        val result = ch.trySend(tag)
        // FLV type 9 is a video tag and the high nibble of its first data byte is the frame type,
        // so a first byte of 0x17 (keyframe) waits for room while 0x27 is dropped; audio and
        // script tags always wait.
        if (result.isSuccess) return
        // Channel full: drop non-keyframe video tags, wait for room for everything else. The wait
        // takes its place in the channel's queue at once, ahead of any later tag.
        if (tag.type == 9 && !(tag.data.isNotEmpty() && (tag.data[0].toInt() and 0xF0) == 0x10)) return
        // An exception from send, as when stopStreaming closes the channel or the coroutine is
        // cancelled, is swallowed and the tag is lost.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { try { ch.send(tag) } catch (_: Exception) {} }
    }

    /**
     * Returns false for a blank key, a failed connect, or any exception after connecting; only the
     * exception path calls stopStreaming to undo partial setup.
     */
    suspend fun startStreaming(): Boolean {
        engineErrorMessage = null
        // Guard: stream key must be non-blank before we waste a connection attempt.
        if (config.streamKey.isBlank()) {
            engineErrorMessage = "Stream Key is empty. Please select a channel and create a broadcast, or paste a stream key."
            Log.e(TAG, engineErrorMessage!!)
            return false
        }
        Log.d(TAG, "Connecting to RTMPS server...")
        val connected = rtmpClient.connect(config.serverUrl, config.streamKey)
        if (!connected) {
            Log.e(TAG, "Failed to connect to RTMPS server")
            return false
        }

        try {
            // Bounded at 300 tags; once full, trySend in enqueueTag fails and the drop-or-wait
            // rule applies.
            val ch = Channel<FlvTag>(capacity = 300)
            tagChannel = ch
            sendJob = scope.launch(Dispatchers.IO) {
                for (tag in ch) {
                    // The loop also ends when stopStreaming closes the channel; a disconnect stops
                    // sending, and tags still queued are not sent.
                    if (!isActive || !rtmpClient.isConnectedState) return@launch
                    rtmpClient.sendFlvTag(tag)
                }
            }

            // 1. Init VideoEncoder so we know the active resolution
            val encoder = VideoEncoder(config, flvMuxer) { tag -> enqueueTag(tag) }
            // Prepared first because the pipeline and virtual display need the encoder's input
            // surface and its active size, which can differ from the configured one.
            val encoderSurface = encoder.prepareEncoder(isLandscape)
            videoEncoder = encoder
            val w = encoder.activeWidth
            val h = encoder.activeHeight
            _activeResolutionName.value = encoder.activeResolution.getEffectiveDisplayName(isLandscape)

            // 2. Start OpenGL Rendering Pipeline
            val pipeline = StreamGlPipeline()
            // The pipeline draws into the encoder surface and returns a separate input surface
            // that the virtual display renders into.
            val captureSurface = pipeline.start(encoderSurface, w, h, isLandscape)
            glPipeline = pipeline

            // 3. Send metadata
            rtmpClient.sendMetadata(
                width = w, height = h, fps = config.fps, bitrateKbps = config.videoBitrateBps / 1000,
                sampleRate = config.audioSampleRate, channels = 2, codec = config.codec
            )

            // 4. Register the MediaProjection callback before createVirtualDisplay
            projectionCallback = object : MediaProjection.Callback() {
                override fun onStop() {
                    Log.d(TAG, "MediaProjection stopped by system/user")
                    stopStreaming()
                }

                override fun onCapturedContentResize(width: Int, height: Int) {
                    Log.d(TAG, "MediaProjection content resized: ${width}x$height")
                    try {
                        // virtualDisplay may still be null if this fires before creation, in which
                        // case the resize is skipped.
                        virtualDisplay?.resize(width, height, densityDpi)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to resize VirtualDisplay: ${e.message}")
                    }
                }
            }
            // The handler runs the callback on the main thread, so onStop calls stopStreaming
            // there.
            mediaProjection.registerCallback(projectionCallback!!, Handler(Looper.getMainLooper()))

            // 5. Create VirtualDisplay pointing into the OpenGL Scene Input Surface
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "StreamSailorScreen",
                w, h, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                captureSurface,
                null, null
            )

            // Started only after the virtual display exists, so frames start to flow into an
            // encoder that is already running.
            encoder.start()

            val mixer = AudioCaptureMixer(config, mediaProjection, flvMuxer) { tag -> enqueueTag(tag) }
            mixer.prepareAudio()
            mixer.start()
            audioMixer = mixer

            // Set before stats monitoring starts because the stats loop runs only while this flag
            // is true.
            _isStreaming.value = true
            startStatsMonitoring()
            Log.d(TAG, "ScreenRecorderEngine live streaming started successfully (${w}x$h, isLandscape=$isLandscape)")
            return true
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            engineErrorMessage = e.localizedMessage ?: e.message ?: "Failed to start streaming"
            Log.e(TAG, "Failed to start ScreenRecorderEngine: ${e.message}", e)
            stopStreaming()
            return false
        }
    }

    /**
     * Toggles Break mode (break card overlay) and mutes the microphone on the streamer's device.
     * Viewers see the break card; the streamer side is unaffected.
     */
    fun setBreakActive(active: Boolean) {
        // Repeating the current state does nothing, so the pipeline and mixer are not called
        // again.
        if (isBreakActive == active) return
        isBreakActive = active
        // Muting goes through the isMicMuted setter, which only has an effect while an audio mixer
        // exists.
        isMicMuted = active
        glPipeline?.setBreakActive(active)
        Log.d(TAG, "Break Screen set to $active (micMuted=$active). Streamer device is clear; viewers see ${if (active) "break card" else "live screen"}")
    }

    fun stopStreaming() {
        // Cleared first so the stats loop ends, and clearing tagChannel makes enqueueTag return
        // early for any late callback.
        _isStreaming.value = false
        statsJob?.cancel()
        sendJob?.cancel()
        sendJob = null
        tagChannel?.close()
        tagChannel = null

        // Stop OpenGL pipeline before encoders
        glPipeline?.stop()
        glPipeline = null

        // An exception in any step here skips the later steps of this block, while the finally
        // still clears the references.
        try {
            audioMixer?.stop()
            videoEncoder?.stop()
            virtualDisplay?.release()
            projectionCallback?.let {
                // Has its own try so an unregister failure does not skip closing the RTMP client.
                try { mediaProjection.unregisterCallback(it) } catch (e: Exception) { Log.w(TAG, "Error unregistering MediaProjection callback: ${e.message}") }
                projectionCallback = null
            }
            rtmpClient.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping ScreenRecorderEngine: ${e.message}")
        } finally {
            audioMixer = null
            videoEncoder = null
            virtualDisplay = null
        }
    }

    /** Toggles microphone mute state, forwarding to the underlying audio mixer */
    var isMicMuted: Boolean
        get() = audioMixer?.isMicMuted ?: false
        set(value) {
            audioMixer?.isMicMuted = value
        }

    /**
     * Duration uses integer division of elapsed milliseconds, so 2,500 ms shows as 2 seconds;
     * after the flag goes false the loop exits within one delay period, or at once on cancel.
     */
    private fun startStatsMonitoring() {
        val startTime = System.currentTimeMillis()
        statsJob = scope.launch {
            while (_isStreaming.value) {
                _liveBitrateKbps.value = rtmpClient.currentBitrateKbps
                _streamDurationSeconds.value = (System.currentTimeMillis() - startTime) / 1000
                delay(1000)
            }
        }
    }

    companion object {
        private const val TAG = "ScreenRecorderEngine"
    }
}
