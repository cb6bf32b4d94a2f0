package com.example.jordanaivoice.service

// Outcome of one recognition: the top hypothesis with its confidence, or an error message
sealed class SpeechResult {
    data class Success(val text: String, val confidence: Float) : SpeechResult()
    data class Error(val message: String) : SpeechResult()
}
