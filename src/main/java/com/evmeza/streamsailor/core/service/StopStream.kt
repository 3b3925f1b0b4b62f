/*
 * Resets the streaming flag, bitrate and duration to idle values, hides the overlay, removes the
 * foreground notification and stops the service.
 */
package com.evmeza.streamsailor.core.service

import android.app.Service

fun stopStream(service: StreamService) {
    service._isStreaming.value = false
    service._liveBitrateKbps.value = 0L
    service._streamDurationSeconds.value = 0L
    service.stopFloatingOverlay()
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
