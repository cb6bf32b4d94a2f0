/*
 * Derives display strings from one practice session's speech records and timestamps, recomputing
 * them on each read instead of storing them. The stored totalMessages and averageConfidence fields
 * play no part in these getters.
 */
package com.example.jordanaivoice.data

import com.example.jordanaivoice.config.DifficultyLevel
import java.util.UUID

// Conversation session recording
data class ConversationSession(
    val sessionId: String = UUID.randomUUID().toString(),
    val difficulty: DifficultyLevel,
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long? = null,
    val userSpeechRecords: List<UserSpeechRecord> = emptyList(),
    val conversationMessages: List<ConversationMessage> = emptyList(),
    val totalMessages: Int = 0,
    val averageConfidence: Float = 0.0f
) {
    val sessionDuration: String
        get() {
            // A session with no endTime is measured against the current time, so its duration
            // keeps growing on each read.
            val duration = (endTime ?: System.currentTimeMillis()) - startTime
            val minutes = duration / 60000
            // For example, 125000 ms gives 2 minutes and 5 seconds.
            val seconds = (duration % 60000) / 1000
            return "${minutes}分${seconds}秒"
        }
    
    val overallScore: String
        get() {
            if (userSpeechRecords.isEmpty()) return "無評分"
            // Confidences are scaled by 100 and averaged, so 0.8 and 0.9 give 85, which toInt then
            // truncates.
            val avgScore = userSpeechRecords.map { it.confidence * 100 }.average()
            return "${avgScore.toInt()}分"
        }
    
    val grammarCorrectRate: String
        get() {
            // The empty check also keeps totalCount from being zero in the division below.
            if (userSpeechRecords.isEmpty()) return "無文法記錄"
            val correctCount = userSpeechRecords.count { it.grammarCorrect }
            val totalCount = userSpeechRecords.size
            // For example, 3 correct out of 4 gives 75.0, which is shown as "75% (3/4)".
            val rate = (correctCount.toFloat() / totalCount * 100)
            return "${rate.toInt()}% ($correctCount/$totalCount)"
        }
}
