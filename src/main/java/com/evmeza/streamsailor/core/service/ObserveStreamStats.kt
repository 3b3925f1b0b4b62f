/*
 * Launches three sibling coroutines in the receiver scope so bitrate, duration and resolution
 * flows are collected concurrently, then returns without waiting for them.
 */
package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.encoder.ScreenRecorderEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.launchStreamStats(eng: ScreenRecorderEngine, service: StreamService) {
    launch { observeBitrate(eng, service) }
    launch { observeStreamDuration(eng, service) }
    launch { observeActiveResolution(eng, service) }
}
