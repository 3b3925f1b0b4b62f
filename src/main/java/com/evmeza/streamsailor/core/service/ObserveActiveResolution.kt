/*
 * Suspends, collecting the engine's resolution names into the service, until that flow ends or is
 * cancelled.
 */
package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.encoder.ScreenRecorderEngine

suspend fun observeActiveResolution(eng: ScreenRecorderEngine, service: StreamService) {
    eng.activeResolutionName.collect(ActiveResolutionCollector(service))
}
