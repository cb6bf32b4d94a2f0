package com.example.jordanaivoice.data

import kotlinx.serialization.Serializable

// One message of a DeepSeek chat request: role is "system", "user" or "assistant"
@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
