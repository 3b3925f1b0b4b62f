/*
 * Sets the streaming flag, calls the start callback if one is set, then starts the overlay and
 * stats observation.
 */
package com.evmeza.streamsailor.core.service

fun markStreamStarted(service: StreamService) {
    service._isStreaming.value = true
    service.onStreamStarted?.invoke()
    service.startFloatingOverlay()
    service.observeStreamStats()
}
