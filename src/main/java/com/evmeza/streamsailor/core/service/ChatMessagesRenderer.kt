/*
 * Holds a fixed list of live chat messages and, when invoked, passes the list to the overlay
 * manager to render.
 */
package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.auth.LiveChatMessage
import kotlinx.coroutines.CoroutineScope

internal class ChatMessagesRenderer(
    private val manager: FloatingOverlayManager,
    private val messages: List<LiveChatMessage>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        manager.renderChatMessages(messages)
    }
}
