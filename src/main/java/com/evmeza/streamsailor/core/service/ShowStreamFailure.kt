/*
 * Shows a long toast with the failure details, then asks the service to stop itself.
 */
package com.evmeza.streamsailor.core.service

import android.widget.Toast

fun showStreamFailure(service: StreamService, errorDetails: String) {
    Toast.makeText(service, "Streaming failed: $errorDetails", Toast.LENGTH_LONG).show()
    service.stopSelf()
}
