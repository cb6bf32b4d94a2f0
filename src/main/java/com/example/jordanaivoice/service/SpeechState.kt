package com.example.jordanaivoice.service

// State of speech recognition
enum class SpeechState {
    Idle,
    Listening,
    Processing
}
