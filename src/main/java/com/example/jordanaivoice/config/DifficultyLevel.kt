package com.example.jordanaivoice.config

private const val TEACHER_PROMPT = "You are Dino, a friendly English conversation teacher talking with a Taiwanese learner. " +
    "Answer in English only, keep the conversation going, and end each reply with one question back to the learner. "

// Conversation difficulty: the label SetupScreen shows, the teacher's system prompt and the first message
enum class DifficultyLevel(val label: String, val systemPrompt: String, val welcomeMessage: String) {
    LEVEL_1(
        "Level 1 入門",
        TEACHER_PROMPT + "Use only the simplest everyday words and sentences of at most six words.",
        "Hi! I am Dino. What is your name?"
    ),
    LEVEL_2(
        "Level 2 初級",
        TEACHER_PROMPT + "Use simple everyday words and short sentences of at most ten words.",
        "Hello! I'm Dino, your English teacher. How are you today?"
    ),
    LEVEL_3(
        "Level 3 中級",
        TEACHER_PROMPT + "Use common words and sentences of at most fifteen words, two or three sentences a reply.",
        "Hello! I'm Dino, your English teacher. What did you do today?"
    ),
    LEVEL_4(
        "Level 4 中高級",
        TEACHER_PROMPT + "Use a wider vocabulary and natural sentences of up to twenty words, at most four sentences a reply.",
        "Hi there! I'm Dino. Tell me about something interesting that happened to you recently."
    ),
    LEVEL_5(
        "Level 5 高級",
        TEACHER_PROMPT + "Speak as to a fluent speaker, with idioms and complex sentences, at most five sentences a reply.",
        "Welcome back! I'm Dino. What's a topic you've been thinking about lately, and why does it matter to you?"
    )
}
