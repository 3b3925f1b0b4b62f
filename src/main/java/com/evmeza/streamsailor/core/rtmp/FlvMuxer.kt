package com.evmeza.streamsailor.core.rtmp

import java.io.ByteArrayOutputStream

/**
 * Builds FLV tag bodies for H.264, HEVC (legacy codec id 12) and AAC from MediaCodec output.
 */
class FlvMuxer {

    /** SPS and PPS, without start codes, from an Annex-B AVC config buffer; null if either is missing. */
    fun extractSpsAndPps(config: ByteArray): Pair<ByteArray, ByteArray>? {
        val nals = splitNals(config)
        val sps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 7 } ?: return null
        val pps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 8 } ?: return null
        return sps to pps
    }

    /** AVC sequence header: an AVCDecoderConfigurationRecord with one SPS and one PPS. */
    fun createAvcSequenceHeaderTag(sps: ByteArray, pps: ByteArray, timestamp: Long): FlvTag {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x17, 0, 0, 0, 0))
        // Version 1, profile, compatibility and level copied from the SPS, 4-byte NAL lengths.
        out.write(byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()))
        writeNal16(out, sps)
        out.write(1)
        writeNal16(out, pps)
        return FlvTag(9, out.toByteArray(), timestamp)
    }

    /** Replaces 3- or 4-byte start codes by 4-byte NAL lengths; input without start codes is one NAL. */
    fun annexBToAvcc(frame: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(frame.size + 16)
        for (nal in splitNals(frame)) {
            out.write(int32(nal.size))
            out.write(nal)
        }
        return out.toByteArray()
    }

    /** AVC NALU tag; CTS is 0 since the encoder emits no B-frames. */
    fun createAvcVideoTag(avcc: ByteArray, ptsMs: Long, isKeyFrame: Boolean): FlvTag =
        FlvTag(9, byteArrayOf(if (isKeyFrame) 0x17 else 0x27, 1, 0, 0, 0) + avcc, ptsMs)

    /**
     * HEVC in the legacy layout with codec id 12: packet type 0 carries an HEVCDecoderConfigurationRecord
     * built from the VPS/SPS/PPS config buffer, type 1 the frame's NAL units with 4-byte lengths.
     */
    fun createHevcVideoTag(data: ByteArray, timestamp: Long, isKeyFrame: Boolean, isSequenceHeader: Boolean): FlvTag {
        val head = byteArrayOf((if (isKeyFrame) 0x1C else 0x2C).toByte(), if (isSequenceHeader) 0 else 1, 0, 0, 0)
        return FlvTag(9, head + if (isSequenceHeader) hevcConfigRecord(data) else annexBToAvcc(data), timestamp)
    }

    /** AAC sequence header: AudioSpecificConfig for AAC-LC at [sampleRate] with [channels]. */
    fun createAacSequenceHeaderTag(sampleRate: Int, channels: Int): FlvTag {
        val index = SAMPLE_RATES.indexOf(sampleRate)
        require(index >= 0) { "Unsupported AAC sample rate $sampleRate" }
        // 5 bits object type 2 (LC), 4 bits rate index, 4 bits channel config, 3 zero bits.
        val asc0 = (2 shl 3) or (index shr 1)
        val asc1 = ((index and 1) shl 7) or (channels shl 3)
        return FlvTag(8, byteArrayOf(AAC_HEADER, 0, asc0.toByte(), asc1.toByte()), 0)
    }

    /** AAC raw frame tag. */
    fun createAacAudioTag(frame: ByteArray, timestampMs: Long): FlvTag =
        FlvTag(8, byteArrayOf(AAC_HEADER, 1) + frame, timestampMs)

    /** NAL units of an Annex-B buffer, start codes and trailing zero bytes removed. */
    private fun splitNals(data: ByteArray): List<ByteArray> {
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                starts.add(i + 3)
                i += 3
            } else i++
        }
        if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
        return starts.mapIndexedNotNull { n, start ->
            var end = if (n + 1 < starts.size) starts[n + 1] - 3 else data.size
            // A NAL unit never ends in a zero byte, so zeros here belong to the next start code.
            while (end > start && data[end - 1].toInt() == 0) end--
            if (end > start) data.copyOfRange(start, end) else null
        }
    }

    private fun hevcConfigRecord(config: ByteArray): ByteArray {
        val arrays = splitNals(config).filter { it.size > 2 }.groupBy { (it[0].toInt() shr 1) and 0x3F }
        // SPS payload with emulation prevention bytes removed, read for profile/tier/level and formats.
        val s = ByteArrayOutputStream()
        var zeros = 0
        for (b in arrays[33]?.first() ?: ByteArray(0)) {
            if (zeros >= 2 && b.toInt() == 3) { zeros = 0; continue }
            zeros = if (b.toInt() == 0) zeros + 1 else 0
            s.write(b.toInt())
        }
        val sps = s.toByteArray()
        var pos = 16
        fun bits(n: Int): Int {
            var v = 0
            repeat(n) { v = (v shl 1) or ((sps[pos shr 3].toInt() shr (7 - (pos and 7))) and 1); pos++ }
            return v
        }
        fun ue(): Int { var z = 0; while (bits(1) == 0) z++; return (1 shl z) - 1 + bits(z) }
        var subLayers = 0; var nested = 0; var chroma = 1; var depthLuma = 0; var depthChroma = 0
        try {
            bits(4)
            subLayers = bits(3)
            nested = bits(1)
            pos += 96 // general profile_tier_level
            val present = List(subLayers) { bits(2) }
            if (subLayers > 0) pos += 2 * (8 - subLayers)
            present.forEach { pos += (if (it and 2 != 0) 88 else 0) + (if (it and 1 != 0) 8 else 0) }
            ue()
            chroma = ue()
            if (chroma == 3) bits(1)
            ue(); ue()
            if (bits(1) == 1) repeat(4) { ue() }
            depthLuma = ue()
            depthChroma = ue()
        } catch (e: IndexOutOfBoundsException) {
            // Short SPS: keep the 4:2:0 8-bit defaults.
        }
        val out = ByteArrayOutputStream()
        out.write(1)
        out.write(sps.copyOf(15), 3, 12)
        out.write(byteArrayOf(0xF0.toByte(), 0, 0xFC.toByte()))
        out.write(0xFC or chroma)
        out.write(0xF8 or depthLuma)
        out.write(0xF8 or depthChroma)
        out.write(byteArrayOf(0, 0))
        out.write(((subLayers + 1) shl 3) or (nested shl 2) or 3)
        out.write(arrays.size)
        for ((type, nals) in arrays) {
            out.write(0x80 or type)
            out.write(nals.size shr 8)
            out.write(nals.size and 0xFF)
            nals.forEach { writeNal16(out, it) }
        }
        return out.toByteArray()
    }

    private fun writeNal16(out: ByteArrayOutputStream, nal: ByteArray) {
        out.write(nal.size shr 8)
        out.write(nal.size and 0xFF)
        out.write(nal)
    }

    private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    companion object {
        /** AAC, 44 kHz flag, 16-bit, stereo: FLV requires these fixed bits for AAC. */
        private const val AAC_HEADER = 0xAF.toByte()
        private val SAMPLE_RATES = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
