package com.evmeza.streamsailor.core.auth

/**
 * Represents a YouTube account/channel linked to the authenticated user.
 */
data class YouTubeChannel(
    val id: String,
    val title: String,
    val thumbnailUrl: String?,
    val subscriberCount: String = "0",
    val videoCount: String = "0",
    val viewCount: String = "0"
)
