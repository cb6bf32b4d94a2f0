/*
 * Routes each speech result. A success passes its text and confidence to `handleUserSpeech`. An
 * error is logged and, only while `_speechState` (written by `VoiceStateCollector`) is Listening
 * or Processing, is turned into an English chat message through `addMessage`.
 */
package com.example.jordanaivoice.viewmodel

import android.util.Log
import com.example.jordanaivoice.data.UiChatMessage
import com.example.jordanaivoice.service.SpeechResult
import com.example.jordanaivoice.service.SpeechState
import kotlinx.coroutines.flow.FlowCollector

/** 處理語音辨識結果：成功交給 [ChatViewModel.handleUserSpeech]，失敗時若仍在聆聽或處理中則補一則錯誤訊息。 */
internal class VoiceResultCollector(private val model: ChatViewModel) : FlowCollector<SpeechResult> {
    override suspend fun emit(value: SpeechResult) {
        when (value) {
            is SpeechResult.Success -> {
                model.handleUserSpeech(value.text, value.confidence)
            }
            is SpeechResult.Error -> {
                val errorMsg = value.message
                Log.e("ChatViewModel", "Speech recognition error: $errorMsg")
                
                // 在聊天視窗顯示語音識別錯誤訊息
                if (model._speechState.value == SpeechState.Listening || model._speechState.value == SpeechState.Processing) {
                    // Case-sensitive substring checks run in order and the first match wins:
                    // "NETWORK, 沒有匹配" gives the "didn't hear" text, and a lowercase "network"
                    // falls to the default.
                    val userFriendlyMessage = when {
                        errorMsg.contains("沒有辨識到語音") || errorMsg.contains("沒有匹配") -> "I didn't hear anything. Please try speaking again."
                        errorMsg.contains("網路") || errorMsg.contains("NETWORK") -> "I'm having connection issues. Please check your internet and try again."
                        errorMsg.contains("權限") || errorMsg.contains("PERMISSION") -> "I need microphone permission to hear you. Please check your settings."
                        else -> "I didn't catch that. Could you please try again?"
                    }
                    val errorMessage = UiChatMessage(text = userFriendlyMessage, isUser = false)
                    model.addMessage(errorMessage)
                }
            }
        }
    }
}
