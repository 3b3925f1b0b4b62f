package com.evmeza.streamsailor.core.service

import kotlinx.coroutines.flow.FlowCollector

fun durationCollector(service: StreamService): FlowCollector<Long> = FlowCollector { value ->
    // Overwrites rather than queues, so only the latest second count is kept.
    service._streamDurationSeconds.value = value
}
