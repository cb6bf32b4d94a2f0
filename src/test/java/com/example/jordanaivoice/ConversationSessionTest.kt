/*
 * Checks the report strings that ConversationSession derives from its speech records, including
 * the empty case.
 */
package com.example.jordanaivoice

import com.example.jordanaivoice.config.DifficultyLevel
import com.example.jordanaivoice.data.ConversationSession
import com.example.jordanaivoice.data.UserSpeechRecord
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationSessionTest {
    private fun session(vararg records: UserSpeechRecord) =
        ConversationSession(difficulty = DifficultyLevel.LEVEL_3, userSpeechRecords = records.toList())

    @Test
    fun reportRulesRestOnTheRecords() {
        val report = session(
            UserSpeechRecord("I like it.", 0.9f, true),
            UserSpeechRecord("She go home.", 0.8f, false, "She goes home.", "動詞要加 s"),
            UserSpeechRecord("Hello.", 0.75f, true)
        )
        // Mean confidence (0.9 + 0.8 + 0.75) / 3 ≈ 0.817, and 81 rather than 82 shows the fraction
        // is dropped; likewise 2 of 3 correct is 66%, not 67%.
        assertEquals("81分", report.overallScore)
        assertEquals("66% (2/3)", report.grammarCorrectRate)
        assertEquals("無評分", session().overallScore)
        assertEquals("無文法記錄", session().grammarCorrectRate)
        // 125000 ms is 2 minutes 5 seconds.
        assertEquals("2分5秒", session().copy(startTime = 0, endTime = 125000).sessionDuration)
    }
}
