package com.evmeza.streamsailor.core.encoder

import android.media.MediaFormat

/**
 * Video codec modes available for the RTMP stream.
 */
enum class StreamCodec(val mimeType: String, val displayName: String) {
    AVC_H264(MediaFormat.MIMETYPE_VIDEO_AVC, "AVC / H.264 (Standard YouTube)"),
    HEVC_H265(MediaFormat.MIMETYPE_VIDEO_HEVC, "HEVC / H.265 (Enhanced RTMP)")
}
