/*
 * Suspends, collecting the engine's stream-duration flow with the collector built for this
 * service.
 */
package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.encoder.ScreenRecorderEngine

suspend fun observeStreamDuration(eng: ScreenRecorderEngine, service: StreamService) {
    eng.streamDurationSeconds.collect(durationCollector(service))
}
