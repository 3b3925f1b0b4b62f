/*
 * Suspends while the auth manager moves the given broadcast to its completed state.
 */
package com.evmeza.streamsailor.core.service

import com.evmeza.streamsailor.core.auth.YouTubeAuthManager

suspend fun stopBroadcast(manager: YouTubeAuthManager, broadcastId: String) {
    manager.transitionBroadcastToComplete(broadcastId)
}
