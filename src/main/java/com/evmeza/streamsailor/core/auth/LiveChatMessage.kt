/*
 * Value type for one chat message; equality compares all four string fields.
 */
package com.evmeza.streamsailor.core.auth

data class LiveChatMessage(
    val id: String,
    val authorName: String,
    val messageText: String,
    val publishedAt: String,
)
