package com.example.jordanaivoice.data

// One user utterance with its grammar analysis, for the conversation report
data class UserSpeechRecord(
    val text: String,
    val confidence: Float,
    val grammarCorrect: Boolean,
    val correctedText: String? = null,
    val grammarExplanation: String? = null
)
