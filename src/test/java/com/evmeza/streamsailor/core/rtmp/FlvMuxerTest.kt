/*
 * Tests FlvMuxer against a local nginx-rtmp server and the ffmpeg and ffprobe tools. Tags are
 * published with RtmpClient, and the server's recording under /tmp/streamsailor-rtmp is read back.
 * The first test encodes one second of test video and tone, splits it the way MediaCodec hands it
 * out, and checks what ffprobe finds in the recording. The second parses the recorded FLV bytes to
 * check tag times around the 24-bit limit. The last two call the NAL helpers directly.
 */
package com.evmeza.streamsailor.core.rtmp

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FLV muxing: real H.264 and AAC from ffmpeg published to nginx-rtmp, tag times past 24 bits, then the NAL rules. */
@RunWith(RobolectricTestRunner::class)
class FlvMuxerTest {
    private val muxer = FlvMuxer()

    @Test
    fun h264AndAacTagsPublishedOverRtmpAreRecordedAsSent() {
        val dir = Files.createTempDirectory("flv").toFile()
        // 30 frames at 30 fps with a key frame every 15 frames, plus one second of 48 kHz stereo
        // tone written as ADTS AAC.
        run(dir, "ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=30", "-f", "lavfi",
            "-i", "sine=frequency=440:sample_rate=48000:duration=1", "-frames:v", "30", "-pix_fmt", "yuv420p",
            "-c:v", "libx264", "-profile:v", "baseline", "-g", "15", "v.h264", "-ac", "2", "-c:a", "aac", "a.aac")
        // Split as MediaCodec delivers it: one SPS/PPS config buffer, then frames without parameter sets.
        run(dir, "ffmpeg", "-y", "-v", "error", "-i", "v.h264", "-c", "copy", "-bsf:v", "filter_units=pass_types=7|8", "cfg.h264",
            "-c", "copy", "-bsf:v", "filter_units=remove_types=6|7|8", "frames.h264")
        // The config stream holds only NAL types 7 and 8 (SPS and PPS), the same content as a
        // codec-config buffer.
        val (sps, pps) = muxer.extractSpsAndPps(File(dir, "cfg.h264").readBytes())!!
        // x264 starts every frame with a 4-byte start code; raw AAC frames are the ADTS payloads.
        val frames = File(dir, "frames.h264").readBytes().let { b ->
            val at = (0..b.size - 4).filter { b[it].toInt() == 0 && b[it + 1].toInt() == 0 && b[it + 2].toInt() == 0 && b[it + 3].toInt() == 1 }
            // Each frame runs from its start code to the next start code or to the end of the
            // file, so it keeps its start code for annexBToAvcc to strip.
            at.mapIndexed { n, i -> b.copyOfRange(i, at.getOrElse(n + 1) { b.size }) }
        }
        val aac = ArrayList<ByteArray>()
        File(dir, "a.aac").readBytes().let { b ->
            var i = 0
            while (i < b.size) {
                // The ADTS frame length is a 13-bit field that includes the header: the low 2 bits
                // of byte 3, all of byte 4 and the top 3 bits of byte 5.
                val len = ((b[i + 3].toInt() and 3) shl 11) or ((b[i + 4].toInt() and 0xFF) shl 3) or ((b[i + 5].toInt() and 0xFF) shr 5)
                // When the protection-absent bit (bit 0 of byte 1) is set, the header is 7 bytes;
                // otherwise a 2-byte CRC follows, making it 9.
                aac += b.copyOfRange(i + if (b[i + 1].toInt() and 1 == 1) 7 else 9, i + len)
                i += len
            }
        }
        // Video frame i is stamped i*1000/30 ms (frame 15 at 500 ms) and is a key frame when its
        // first NAL, after the 4-byte start code, has type 5 (IDR). AAC frame i is stamped
        // i*1024*1000/48000 ms (frame 3 at 64 ms).
        val media = frames.mapIndexed { i, f -> muxer.createAvcVideoTag(muxer.annexBToAvcc(f), i * 1000L / 30, (f[4].toInt() and 0x1F) == 5) } +
            aac.mapIndexed { i, a -> muxer.createAacAudioTag(a, i * 1024 * 1000L / 48000) }
        val key = "flvtest-${System.nanoTime()}"
        val client = RtmpClient()
        runBlocking {
            assertTrue(client.connect("rtmp://127.0.0.1/live2", key))
            client.sendMetadata(320, 240, 30, 500, 48000, 2)
            client.sendFlvTag(muxer.createAvcSequenceHeaderTag(sps, pps, 0))
            client.sendFlvTag(muxer.createAacSequenceHeaderTag(48000, 2))
            // Sending in timestamp order interleaves audio and video as a live encoder would.
            media.sortedBy { it.timestampMs }.forEach { client.sendFlvTag(it) }
            client.close()
        }
        var probe = ""
        // Polls for up to about 10 seconds until ffprobe counts all 30 video frames in the
        // recording.
        for (t in 1..20) {
            Thread.sleep(500)
            probe = run(dir, "ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,width,height,sample_rate,channels,nb_read_frames",
                "-of", "csv=p=0", "/tmp/streamsailor-rtmp/$key.flv")
            if ("h264,320,240,30" in probe) break
        }
        assertEquals(30, frames.size)
        // The sorted CSV lines put audio first, and its frame count must equal the number of ADTS
        // frames parsed above.
        assertEquals(listOf("aac,48000,2,${aac.size}", "h264,320,240,30"), probe.lines().filter { it.isNotBlank() }.sorted())
        dir.deleteRecursively()
    }

    @Test
    fun timesAroundTheThreeByteLimitAreRecordedAsSent() {
        // 0xFFFFFF itself is the marker of the extended field, so it must travel in that field too.
        val times = listOf(0L, 0xFFFFFEL, 0xFFFFFFL, 0x1000000L)
        val key = "flvtime-${System.nanoTime()}"
        val client = RtmpClient()
        runBlocking {
            assertTrue(client.connect("rtmp://127.0.0.1/live2", key))
            client.sendFlvTag(muxer.createAacSequenceHeaderTag(48000, 2))
            // Each frame is 200 filler bytes, which is enough for the recorder to keep every tag.
            times.forEach { client.sendFlvTag(muxer.createAacAudioTag(ByteArray(200) { 0x21 }, it)) }
            client.close()
        }
        // The recorded AAC frames' times (audio tags of packet type 1): the 24-bit field, then its upper byte.
        var recorded = emptyList<Long>()
        for (t in 1..20) {
            Thread.sleep(500)
            val b = File("/tmp/streamsailor-rtmp/$key.flv").readBytes()
            // u reads n bytes at offset at as one big-endian unsigned number.
            fun u(at: Int, n: Int) = (at until at + n).fold(0L) { v, i -> (v shl 8) or (b[i].toLong() and 0xFF) }
            // Tags start after the 9-byte FLV header and 4-byte PreviousTagSize at offset 13, and
            // each takes 11 header bytes, its data size (bytes 1..3) and a 4-byte trailer. The
            // filter keeps audio tags whose AAC packet type is 1, and the time joins bytes 4..6
            // with the extended byte 7 on top: 0x1000000 is stored as 0x000000 plus extended 0x01.
            recorded = generateSequence(13) { it + 15 + u(it + 1, 3).toInt() }.takeWhile { it + 11 <= b.size }
                .filter { b[it].toInt() == 8 && b[it + 12].toInt() == 1 }.map { u(it + 4, 3) or (u(it + 7, 1) shl 24) }.toList()
            if (recorded.size >= times.size) break
        }
        assertEquals(times, recorded)
    }

    @Test
    fun extractsSpsAndPpsOrNullWhenMissing() {
        val sps = bytes(0x67, 0x42, 0xC0, 0x1E)
        val pps = bytes(0x68, 0xCE, 0x3C, 0x80)
        // SPS (type 7) and PPS (type 8) each come after a 4-byte start code; without the PPS, the
        // call below yields null.
        val (s, p) = muxer.extractSpsAndPps(bytes(0, 0, 0, 1) + sps + bytes(0, 0, 0, 1) + pps)!!
        assertArrayEquals(sps, s)
        assertArrayEquals(pps, p)
        assertNull(muxer.extractSpsAndPps(bytes(0, 0, 0, 1) + sps))
    }

    @Test
    fun annexBToAvccWithFourByteThreeByteAndNoStartCodes() {
        // AVCC puts a 4-byte big-endian length in front of each NAL: 2 for 65 88 and 3 for 41 9A
        // 02.
        val avcc = bytes(0, 0, 0, 2, 0x65, 0x88, 0, 0, 0, 3, 0x41, 0x9A, 0x02)
        assertArrayEquals(avcc, muxer.annexBToAvcc(bytes(0, 0, 0, 1, 0x65, 0x88, 0, 0, 0, 1, 0x41, 0x9A, 0x02)))
        assertArrayEquals(avcc, muxer.annexBToAvcc(bytes(0, 0, 1, 0x65, 0x88, 0, 0, 1, 0x41, 0x9A, 0x02)))
        // Input without any start code is treated as one whole NAL.
        assertArrayEquals(bytes(0, 0, 0, 2, 0x65, 0x88), muxer.annexBToAvcc(bytes(0x65, 0x88)))
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Runs a tool in [dir] and returns its output; a failing ffmpeg fails the test. */
    private fun run(dir: File, vararg cmd: String): String {
        // stderr is merged into the output, so a failing ffmpeg's messages become the assertion
        // message.
        val p = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // Only ffmpeg's exit code is checked; ffprobe's output is returned either way, so the
        // polling loops can retry while the recording is still incomplete.
        if (cmd[0] == "ffmpeg") assertEquals(out, 0, p.waitFor())
        return out
    }
}
