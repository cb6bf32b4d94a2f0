package com.example.jordanaivoice.data

import kotlinx.serialization.Serializable

// DeepSeek API request body
@Serializable
data class DeepSeekRequest(
    val model: String = "deepseek-chat",
    val messages: List<ChatMessage>,
    val stream: Boolean = false
)
