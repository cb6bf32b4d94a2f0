package com.example.jordanaivoice.data

// Chat message shown in the UI; recordConversationMessage copies it into a ConversationMessage
data class UiChatMessage(
    val text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val confidence: Float? = null,
    val translation: String? = null,
    val grammarCorrect: Boolean? = null,
    val correctedText: String? = null,
    val grammarExplanation: String? = null
)
