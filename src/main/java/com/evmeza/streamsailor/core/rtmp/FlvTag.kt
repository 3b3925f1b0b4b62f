package com.evmeza.streamsailor.core.rtmp

/**
 * One FLV tag body as sent over RTMP: [type] 9 for video, 8 for audio; [timestampMs] in milliseconds.
 */
class FlvTag(val type: Int, val data: ByteArray, val timestampMs: Long)
