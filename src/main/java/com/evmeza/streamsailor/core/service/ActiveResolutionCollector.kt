/*
 * Copies each emitted resolution name into the service's active-resolution state, overwriting the
 * previous one.
 */
package com.evmeza.streamsailor.core.service

import kotlinx.coroutines.flow.FlowCollector

class ActiveResolutionCollector(private val service: StreamService) : FlowCollector<String> {
    override suspend fun emit(value: String) {
         service._activeResolutionName.value = value
    }
}
