/*
 * Value type pairing broadcast and stream ids with the ingestion key and server URL.
 */
package com.evmeza.streamsailor.core.auth

data class BroadcastIngestionResult(
    val broadcastId: String,
    val streamId: String,
    val streamKey: String,
    val serverUrl: String,
    val broadcastTitle: String,
)
