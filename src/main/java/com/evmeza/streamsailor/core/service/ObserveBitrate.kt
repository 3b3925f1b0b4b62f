package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.encoder.ScreenRecorderEngine

suspend fun observeBitrate(eng: ScreenRecorderEngine, service: StreamService) {
    // Mirrors each bitrate sample into the service until cancelled.
    eng.liveBitrateKbps.collect { service._liveBitrateKbps.value = it }
}
