package com.example.jordanaivoice.data

// Conversation message data class
data class ConversationMessage(
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val confidence: Float? = null,
    val translation: String? = null,
    val grammarCorrect: Boolean? = null,
    val correctedText: String? = null,
    val grammarExplanation: String? = null
)
