package com.evmeza.streamsailor.core.encoder

/**
 * Audio source routing options for the live RTMP stream.
 */
enum class AudioSourceOption(val displayName: String) {
    INTERNAL_AND_MIC("Internal Game Audio + Microphone"),
    MIC_ONLY("Microphone Voice Only"),
    INTERNAL_ONLY("Internal Game Audio Only"),
    MUTED("Muted")
}
