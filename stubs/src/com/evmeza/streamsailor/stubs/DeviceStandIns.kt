// Stands in for the phone's media devices under Robolectric: the hardware video encoders (input surface, one
// output per frame the GPU swaps onto it, no buffers once released), the GPU's swap, the screen's frames, the audio
// policy service that allows playback capture, and an AAC encoder passing PCM through. Shadows listed in
// robolectric.properties.
package com.evmeza.streamsailor.stubs

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.audiopolicy.AudioPolicy
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceTexture
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object DeviceStandIns {
    /** Registers the phone's encoders; Robolectric forgets them after each test, so call it in @Before. */
    fun install() {
        val passThrough = ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) }
        listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_AUDIO_AAC)
            .forEach { ShadowMediaCodec.addEncoder(it, passThrough) }
        // Hardware video encoders up to 3840 pixels a side (4K either way round, no 8K).
        videoEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52)
        videoEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC, CodecProfileLevel.HEVCProfileMain, CodecProfileLevel.HEVCMainTierLevel51)
    }

    private fun videoEncoder(mime: String, profile: Int, level: Int) {
        val format = MediaFormat.createVideoFormat(mime, 16, 16).apply {
            setInteger("max-width", 3840)
            setInteger("max-height", 3840)
        }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.standin.${mime.substringAfter('/')}.encoder")
                .setIsEncoder(true).setCapabilities(caps).build()
        )
    }
}

/** The hardware video encoder: its input surface, and placeholder Annex-B output for each frame drawn on it. */
@Implements(MediaCodec::class)
class VideoEncoderStandIn : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec
    private var frames = 0

    @Volatile
    private var released = false

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { inputs[it] = this }

    /** A released codec refuses its buffers, as the phone's does. */
    @Implementation
    protected fun native_release() {
        released = true
    }

    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer {
        check(!released) { "Codec is released" }
        return super.getBuffer(input, index)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        check(!released) { "Codec is released" }
        super.releaseOutputBuffer(index, render)
    }

    private fun frameDrawn() = synchronized(this) {
        try {
            val hevc = codec.inputFormat.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_HEVC
            val key = frames % 30 == 0
            // Parameter sets first, then frames: 4 KB key frames once a second, 800 B in between.
            val nal = bytes(0, 0, 0, 1) + if (hevc) bytes(if (key) 0x26 else 0x02, 1) else bytes(if (key) 0x65 else 0x41, 0x88)
            if ((frames > 0 || queue(if (hevc) HEVC_CONFIG else AVC_CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) &&
                queue(nal + ByteArray(if (key) 4000 else 800) { 0x55 }, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            ) frames++
        } catch (e: IllegalStateException) {
            // Released: the frame goes nowhere.
        }
    }

    /** Feeds bytes through the shadow codec's buffers; false before start (no free buffer). */
    private fun queue(bytes: ByteArray, flags: Int): Boolean {
        val index = codec.dequeueInputBuffer(0)
        if (index < 0) return false
        codec.getInputBuffer(index)!!.put(bytes)
        codec.queueInputBuffer(index, 0, bytes.size, System.nanoTime() / 1000, flags)
        return true
    }

    companion object {
        private val inputs = Collections.synchronizedMap(WeakHashMap<Surface, VideoEncoderStandIn>())
        private val AVC_CONFIG = bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1F, 0xDA, 0x01, 0x40, 0x16, 0xE8, 0, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80)
        private val HEVC_CONFIG = bytes(
            0, 0, 0, 1, 0x40, 1, 0x0C, 1, 0xFF, 0xFF, 0, 0, 0, 1, 0x42, 1, 1, 1, 0x60, 0, 0, 3, 0, 0x90, 0, 0, 3, 0, 0, 3, 0, 0x5D,
            0, 0, 0, 1, 0x44, 1, 0xC1, 0x72
        )

        private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

        fun frameDrawn(window: Any?) {
            (window as? Surface)?.let { inputs[it] }?.frameDrawn()
        }
    }
}

/** The GPU's EGL window surfaces: a swap onto the encoder's input surface makes the encoder output a frame. */
@Implements(EGL14::class)
@Suppress("ACCIDENTAL_OVERRIDE") // hides ShadowEGL14's static methods of the same name, as a Java subclass would
class GpuStandIn : ShadowEGL14() {
    companion object {
        private val windows = Collections.synchronizedMap(WeakHashMap<EGLSurface, Any>())
        private val handles = AtomicLong()

        @Implementation
        @JvmStatic
        fun eglCreateWindowSurface(display: EGLDisplay, config: EGLConfig, win: Any, attribs: IntArray, offset: Int): EGLSurface =
            ReflectionHelpers.callConstructor(
                EGLSurface::class.java, ClassParameter.from(Long::class.javaPrimitiveType, handles.incrementAndGet())
            ).also { windows[it] = win }

        @Implementation
        @JvmStatic
        fun eglSwapBuffers(display: EGLDisplay, surface: EGLSurface): Boolean {
            VideoEncoderStandIn.frameDrawn(windows[surface])
            return true
        }
    }
}

/** The screen: while a frame listener is set, a new frame arrives about 30 times a second. */
@Implements(SurfaceTexture::class)
class ScreenFramesStandIn : ShadowSurfaceTexture() {
    @RealObject
    private lateinit var texture: SurfaceTexture
    private var frames: java.util.concurrent.Future<*>? = null

    @Implementation
    protected fun setOnFrameAvailableListener(listener: SurfaceTexture.OnFrameAvailableListener?, handler: Handler?) {
        frames?.cancel(false)
        frames = listener?.let {
            val target = handler ?: Handler(Looper.getMainLooper())
            // A failed post (the listener's thread has quit) throws, which ends the schedule.
            TICKER.scheduleAtFixedRate({ check(target.post { it.onFrameAvailable(texture) }) }, 33, 33, TimeUnit.MILLISECONDS)
        }
    }

    companion object {
        private val TICKER = Executors.newSingleThreadScheduledExecutor { Thread(it, "ScreenFramesStandIn").apply { isDaemon = true } }
    }
}

/** The audio policy service: registering a playback-capture policy succeeds. */
@Implements(AudioManager::class)
class AudioPolicyStandIn : ShadowAudioManager() {
    companion object {
        @Implementation
        @JvmStatic
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("standin-policy-${System.identityHashCode(policy)}")
            return AudioManager.SUCCESS
        }
    }
}
