/*
 * Configures a device video encoder that takes frames through an input Surface and turns its
 * compressed output into FLV video tags, which it hands to a callback. prepareEncoder must run
 * first: it probes the device encoders to settle on a resolution, configures the codec and creates
 * the surface. start then launches a coroutine on the IO dispatcher that drains output buffers for
 * as long as a volatile running flag stays set. Codec-config buffers become sequence-header tags
 * with timestamp 0, and other frames become AVC or HEVC tags timed from the first frame. stop
 * clears the flag, waits for the drain coroutine, then stops and releases the codec.
 */
package com.evmeza.streamsailor.core.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import com.evmeza.streamsailor.core.rtmp.FlvMuxer
import com.evmeza.streamsailor.core.rtmp.FlvTag
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * onTagEncoded is invoked from the drain coroutine on an IO dispatcher thread, once per emitted
 * tag, and never on the thread that called start.
 */
class VideoEncoder(
    private val config: StreamConfig,
    private val flvMuxer: FlvMuxer,
    private val onTagEncoded: (FlvTag) -> Unit
) {
    companion object {
        private const val TAG = "VideoEncoder"
    }

    /**
     * Set only by prepareEncoder and cleared by stop, so start throws IllegalStateException unless
     * prepareEncoder ran after the last stop.
     */
    private var codec: MediaCodec? = null
    var inputSurface: Surface? = null
        private set
    
    private val scope = CoroutineScope(Dispatchers.IO)
    private var encodingJob: Job? = null
    
    /**
     * Written by start and stop on the caller's thread and read by the drain loop on an IO thread,
     * so writes must be visible across threads.
     */
    @Volatile
    private var isRunning = false
    /**
     * The value -1 means no frame has been seen yet; start resets it so that each run's timestamps
     * begin again at 0.
     */
    private var firstPtsUs: Long = -1L
    /**
     * Holds the last emitted frame timestamp in milliseconds so that later timestamps never go
     * below it.
     */
    private var lastPtsMs: Long = 0L

    // Resolved dynamic resolution
    var activeResolution: StreamResolution = config.resolution
        private set
    /**
     * These hold the 1080p dimensions until prepareEncoder replaces them with the
     * orientation-adjusted size that was selected.
     */
    var activeWidth: Int = StreamResolution.RES_1080P.width
        private set
    var activeHeight: Int = StreamResolution.RES_1080P.height
        private set

    /**
     * Initializes the codec and returns the encoder's input surface.
     */
    fun prepareEncoder(isLandscape: Boolean): Surface {
        val mimeType = config.codec.mimeType
        
        // Probe capabilities to negotiate dynamic resolution that actually works on this phone
        activeResolution = getBestSupportedResolution(mimeType, config.resolution, isLandscape)
        activeWidth = activeResolution.getEffectiveWidth(isLandscape)
        activeHeight = activeResolution.getEffectiveHeight(isLandscape)

        Log.d(TAG, "Selected Video Encoder Resolution: ${activeResolution.getEffectiveDisplayName(isLandscape)} " +
                "(${activeWidth}x$activeHeight) for MIME $mimeType")

        // COLOR_FormatSurface makes the codec read frames from the input surface instead of from
        // queued input byte buffers.
        val format = MediaFormat.createVideoFormat(mimeType, activeWidth, activeHeight).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitrateBps)
            setInteger(MediaFormat.KEY_FRAME_RATE, config.fps)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) // I-frame every second
            setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
            )
        }

        val encoder = MediaCodec.createEncoderByType(mimeType)
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        
        // Android requires the input surface to be created after configure and before start, which
        // is why start only accepts a codec prepared here.
        inputSurface = encoder.createInputSurface()
        codec = encoder
        
        return inputSurface!!
    }

    fun start() {
        val encoder = codec ?: throw IllegalStateException("Encoder not initialized")
        encoder.start()
        isRunning = true
        firstPtsUs = -1L
        lastPtsMs = 0L

        encodingJob = scope.launch {
            drainEncoder(encoder)
        }
    }

    fun stop() {
        // Cleared, and the drain loop waited for, before the codec is stopped: the loop exits on its
        // next pass, after handing back any buffer it holds.
        isRunning = false
        // drainEncoder has no suspension points, so cancellation alone does not stop it; the loop
        // ends when it sees the cleared flag, which takes at most one 10 ms dequeue wait.
        // runBlocking holds the caller until then.
        runBlocking { encodingJob?.cancelAndJoin() }
        try {
            codec?.stop()
            codec?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping video encoder: ${e.message}")
        } finally {
            // The references are cleared even when stop or release throws, so a failed shutdown
            // still needs a new prepareEncoder call before the next start.
            codec = null
            inputSurface = null
        }
    }

    private fun drainEncoder(encoder: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        
        while (isRunning) {
            val outputBufferIndex = try {
                // The timeout is in microseconds, so each wait lasts 10 ms. Negative results such
                // as try-again or format-changed fall through and the loop polls again.
                encoder.dequeueOutputBuffer(bufferInfo, 10000L)
            } catch (e: Exception) {
                Log.e(TAG, "Exception dequeuing output buffer: ${e.message}")
                // A dequeue failure ends the drain loop for good.
                break
            }

            if (outputBufferIndex >= 0) {
                val outputBuffer: ByteBuffer? = encoder.getOutputBuffer(outputBufferIndex)
                if (outputBuffer == null) {
                    continue
                }

                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // Extract Sequence Header (SPS/PPS for AVC, VPS/SPS/PPS for HEVC)
                    val sequenceHeader = ByteArray(bufferInfo.size)
                    outputBuffer.get(sequenceHeader)
                    outputBuffer.clear()

                    if (config.codec == StreamCodec.AVC_H264) {
                        val spsPps = flvMuxer.extractSpsAndPps(sequenceHeader)
                        if (spsPps != null) {
                            val (sps, pps) = spsPps
                            val seqTag = flvMuxer.createAvcSequenceHeaderTag(sps, pps, 0)
                            onTagEncoded(seqTag)
                            Log.d(TAG, "Sent AVC Sequence Header with SPS (${sps.size}B) and PPS (${pps.size}B)")
                        } else {
                            Log.w(TAG, "Failed to extract SPS/PPS from codec config")
                        }
                    } else {
                        // HEVC (H.265) Sequence Header
                        val tag = flvMuxer.createHevcVideoTag(sequenceHeader, 0, isKeyFrame = true, isSequenceHeader = true)
                        onTagEncoded(tag)
                    }
                } else if (bufferInfo.size > 0) {
                    // Regular frame data
                    val frameData = ByteArray(bufferInfo.size)
                    // Limiting the buffer to the range from offset to offset plus size means only
                    // this frame's bytes are copied.
                    outputBuffer.position(bufferInfo.offset)
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    outputBuffer.get(frameData)

                    // Calculate relative PTS
                    if (firstPtsUs < 0) {
                        firstPtsUs = bufferInfo.presentationTimeUs
                    }
                    // Convert PTS to milliseconds, ensure monotonic and non-negative!
                    val rawPtsMs = Math.max(0L, (bufferInfo.presentationTimeUs - firstPtsUs) / 1000)
                    // If a buffer arrives with an earlier raw time, for instance 30 ms after 33 ms
                    // was sent, it reuses 33 so FLV timestamps never go backwards.
                    val ptsMs = Math.max(lastPtsMs, rawPtsMs)
                    lastPtsMs = ptsMs
                    val isKeyFrame = bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0

                    if (config.codec == StreamCodec.AVC_H264) {
                        // Convert Annex-B bitstream to AVCC format (MP4/FLV)
                        val avccData = flvMuxer.annexBToAvcc(frameData)
                        val tag = flvMuxer.createAvcVideoTag(avccData, ptsMs, isKeyFrame)
                        onTagEncoded(tag)
                    } else {
                        // HEVC (H.265) frame
                        val tag = flvMuxer.createHevcVideoTag(frameData, ptsMs, isKeyFrame, isSequenceHeader = false)
                        onTagEncoded(tag)
                    }
                }

                // Returns the buffer to the codec; false means nothing is rendered, which suits an
                // encoder whose output is only read.
                encoder.releaseOutputBuffer(outputBufferIndex, false)
            }
        }
    }

    /**
     * Queries MediaCodecList to check if the requested resolution is supported.
     * Cascades down to the highest supported resolution on the phone if not.
     * If probing fails, the requested resolution is kept.
     */
    private fun getBestSupportedResolution(
        mimeType: String, 
        requested: StreamResolution, 
        isLandscape: Boolean
    ): StreamResolution {
        try {
            // REGULAR_CODECS limits the search to codecs meant for normal playback and encoding
            // use.
            val mediaCodecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            
            // Check if requested resolution is supported by any video encoder
            val reqWidth = requested.getEffectiveWidth(isLandscape)
            val reqHeight = requested.getEffectiveHeight(isLandscape)
            
            // A size counts as supported if any encoder for this MIME type accepts the
            // orientation-adjusted width and height. A codec that throws or returns null for the
            // type counts as not supporting it.
            val isSupported = mediaCodecList.codecInfos.any { codecInfo ->
                if (!codecInfo.isEncoder) return@any false
                val capabilities = try {
                    codecInfo.getCapabilitiesForType(mimeType)
                } catch (e: Exception) {
                    return@any false
                } ?: return@any false
                
                capabilities.videoCapabilities?.isSizeSupported(reqWidth, reqHeight) == true
            }

            if (isSupported) return requested

            // Cascade down list of resolutions to fallback
            val allResolutions = listOf(
                StreamResolution.RES_4K,
                StreamResolution.RES_1080P,
                StreamResolution.RES_720P
            )

            // Check from the requested size down to the lowest
            for (res in allResolutions.filter { it.width <= requested.width }) {
                if (res == requested) continue // Already checked above

                val width = res.getEffectiveWidth(isLandscape)
                val height = res.getEffectiveHeight(isLandscape)

                val supported = mediaCodecList.codecInfos.any { codecInfo ->
                    if (!codecInfo.isEncoder) return@any false
                    val capabilities = try {
                        codecInfo.getCapabilitiesForType(mimeType)
                    } catch (e: Exception) {
                        return@any false
                    } ?: return@any false
                    
                    capabilities.videoCapabilities?.isSizeSupported(width, height) == true
                }

                if (supported) return res
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error probing video capabilities: ${e.message}")
            // A failure while probing keeps the requested resolution instead of dropping to the
            // 1080p fallback below.
            return requested
        }
        
        // Last fallback: 1080p
        return StreamResolution.RES_1080P
    }
}
