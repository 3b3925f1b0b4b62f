/*
 * Tries to start the engine's stream, then switches to the main thread either to mark the service
 * as streaming or to show the failure and stop the service.
 */
package com.evmeza.streamsailor.core.service

import android.util.Log
import com.evmeza.streamsailor.core.encoder.ScreenRecorderEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun startStreamInService(service: StreamService, recEngine: ScreenRecorderEngine) {
    val success = recEngine.startStreaming()
    if (success) {
        service.scope.launch(Dispatchers.Main) {
            markStreamStarted(service)
        }
    } else {
        // Falls back to a generic hint about key, URL and connection when the engine recorded no
        // message.
        val errorDetails = recEngine.lastErrorMessage ?: "Check your stream key / server URL and internet connection."
        Log.e("StreamService", "Failed to start streaming in Service: $errorDetails")
        service.scope.launch(Dispatchers.Main) {
            showStreamFailure(service, errorDetails)
        }
    }
}
