package com.evmeza.streamsailor.core.encoder

/**
 * Configuration profile for the RTMP encoder.
 */
data class StreamConfig(
    val serverUrl: String = "rtmps://a.rtmp.youtube.com/live2",
    val streamKey: String = "",
    val resolution: StreamResolution = StreamResolution.RES_4K,
    val fps: Int = 60,
    val videoBitrateBps: Int = StreamResolution.RES_4K.defaultBitrateBps,
    val codec: StreamCodec = StreamCodec.AVC_H264,
    val audioSource: AudioSourceOption = AudioSourceOption.INTERNAL_AND_MIC,
    val orientation: StreamOrientation = StreamOrientation.AUTO,
    val audioSampleRate: Int = 48000,
    val audioBitrateBps: Int = 160000
)
