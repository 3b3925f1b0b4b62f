package com.evmeza.streamsailor.core.encoder

import android.app.Activity
import android.content.Context
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import androidx.test.core.app.ApplicationProvider
import com.evmeza.streamsailor.core.rtmp.FlvMuxer
import com.evmeza.streamsailor.core.rtmp.FlvTag
import com.evmeza.streamsailor.stubs.DeviceStandIns
import com.evmeza.streamsailor.stubs.ScreenCaptureStandIn
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The mixer's rules, read back from the PCM that the pass-through AAC stand-in puts in the audio tags:
 * the playback capture records a constant [internal] level, the microphone a constant [mic] level.
 */
@RunWith(RobolectricTestRunner::class)
class AudioCaptureMixerTest {
    private var internal: Short = 1000
    private var mic: Short = 100

    @Before
    fun setUp() {
        DeviceStandIns.install()
        // The provider runs for each AudioRecord the mixer creates and reads internal and mic at
        // that moment, so a test must change the levels before calling samples.
        ShadowAudioRecord.setSourceProvider { record ->
            val level = if (record.audioSource == MediaRecorder.AudioSource.MIC) mic else internal
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each read fills the whole requested span and reports it as full, so every
                    // captured buffer holds only one level.
                    data.fill(level, offset, offset + size)
                    return size
                }
            }
        }
    }

    /** The distinct samples of the first AAC frame, checking that the sequence header came before it. */
    private fun samples(source: AudioSourceOption, micMuted: Boolean = false): List<Int> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val projection = context.getSystemService(MediaProjectionManager::class.java)!!
            .getMediaProjection(Activity.RESULT_OK, ScreenCaptureStandIn.resultData())
        val tags = LinkedBlockingQueue<FlvTag>()
        val mixer = AudioCaptureMixer(StreamConfig(audioSource = source), projection, FlvMuxer()) { tags.add(it) }
        mixer.prepareAudio()
        mixer.start()
        mixer.isMicMuted = micMuted
        try {
            val header = tags.poll(5, TimeUnit.SECONDS)!!
            // Type 8 is an FLV audio tag, and a second data byte of 0 marks the AAC sequence
            // header rather than a raw frame.
            assertEquals(listOf(8, 0), listOf(header.type, header.data[1].toInt()))
            // Frames encoded before the mute took effect are skipped.
            var frame: FlvTag
            do frame = tags.poll(5, TimeUnit.SECONDS)!! while (frame.timestampMs < 100)
            val pcm = ByteBuffer.wrap(frame.data, 2, frame.data.size - 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // distinct turns a constant frame into a single value, so each assertion expects a
            // one-element list.
            return ShortArray(pcm.remaining()).also { pcm.get(it) }.map { it.toInt() }.distinct()
        } finally {
            mixer.stop()
        }
    }

    @Test
    fun eachAudioSourceCapturesItsSources() {
        // Mixing sums the two sources: 1000 + 100 = 1100; MUTED records neither source and gives
        // 0.
        assertEquals(listOf(1100), samples(AudioSourceOption.INTERNAL_AND_MIC))
        assertEquals(listOf(100), samples(AudioSourceOption.MIC_ONLY))
        assertEquals(listOf(1000), samples(AudioSourceOption.INTERNAL_ONLY))
        assertEquals(listOf(0), samples(AudioSourceOption.MUTED))
    }

    @Test
    fun mutedMicrophoneSilencesOnlyTheMicrophone() {
        // Muting takes out only the mic's 100, which leaves the playback level of 1000.
        assertEquals(listOf(1000), samples(AudioSourceOption.INTERNAL_AND_MIC, micMuted = true))
    }

    @Test
    fun mixClipsAtFullScale() {
        internal = 30000
        mic = 20000
        // 30000 + 20000 = 50000 does not fit in a Short, so the mix is clamped to 32767 rather
        // than wrapping to a negative value.
        assertEquals(listOf(32767), samples(AudioSourceOption.INTERNAL_AND_MIC))
    }
}
