/*
 * Handles one recognized utterance: the raw text is grammar-corrected, then sent for a chat reply,
 * and the outcome is written into the shared `_messages` list. The trailing "..." typing
 * placeholder is removed, and either a fixed connection message or the reply is appended and
 * spoken. The reply may carry a translation taken from `translationCache` or fetched while tracked
 * in `translatingTexts`. Correction, chat and translation run one after another, and a throw from
 * any of them, other than cancellation, goes to one catch that posts an apology.
 * `recordUserSpeech` is reached on both paths, after the AI-side message is recorded.
 */
package com.example.jordanaivoice.viewmodel

import android.util.Log
import com.example.jordanaivoice.data.UiChatMessage
import com.example.jordanaivoice.service.DeepSeekService
import kotlinx.coroutines.CancellationException

/** 分析用戶輸入、調用 AI 並保存紀錄（供 [handleUserSpeech] 呼叫）。 */
internal suspend fun ChatViewModel.processUserSpeech(text: String, formattedText: String, confidence: Float) {
    // This stays null unless correction returns a result, and it is what `recordUserSpeech`
    // receives on the success path.
    var grammarAnalysis: DeepSeekService.GrammarResult? = null
    
    try {
        Log.d("ChatViewModel", "=== 開始文法分析 ===")
        // Correction uses the raw `text`, while `formattedText` is what is passed to
        // `updateUserMessageWithGrammar` and `recordUserSpeech`.
        val grammarResult = deepSeekService.correctGrammar(text)
        if (grammarResult != null) {
            // 把糾錯結果轉換為文法報告
            _grammarAnalysis.value = buildGrammarReport(
                text,
                grammarResult.corrected,
                grammarResult.explanation_zh
            )
            Log.d("ChatViewModel", "文法分析完成")
            
            // 用文法結果更新用戶消息
            updateUserMessageWithGrammar(formattedText, grammarResult)
            grammarAnalysis = grammarResult
        }
        
        Log.d("ChatViewModel", "=== 開始調用DeepSeek API ===")
        Log.d("ChatViewModel", "用戶輸入: '$text'")
        
        // This call starts only after correction has finished, so a throw from correction means no
        // reply is requested.
        val response = deepSeekService.sendMessage(text)
        Log.d("ChatViewModel", "收到AI回應: '$response'")
        
        // 移除typing indicator
        val updatedMessages = _messages.value.toMutableList()
        // Only the last entry is checked: for example, [user, "..."] becomes [user], while a "..."
        // placeholder placed earlier would stay.
        if (updatedMessages.isNotEmpty() && updatedMessages.last().text == "...") {
            updatedMessages.removeAt(updatedMessages.size - 1)
        }
        
        // 添加AI回應
        val isErrorResponse = response.contains("網路連線似乎有問題") || 
                             response == DeepSeekService.API_ERROR_REPLY

        // The service's failure reply is not shown; a fixed connection message is shown and spoken
        // instead.
        if (isErrorResponse) {
            val errorMsg = "I'm having connection issues. Please check your internet and try again."
            val aiMessage = UiChatMessage(
                text = errorMsg,
                isUser = false
            )
            updatedMessages.add(aiMessage)
            speakMessage(errorMsg)
            _messages.value = updatedMessages
        } else {
            // 自動獲取翻譯（如果開啟翻譯顯示）
            var translation: String? = null
            // A reply is translated only when display is on; a cached reply is reused, and a reply
            // already in `translatingTexts` is skipped, leaving `translation` null.
            if (_showTranslation.value) {
                if (translationCache.containsKey(response)) {
                    translation = translationCache[response]
                } else if (!translatingTexts.contains(response)) {
                    // The `finally` removes the mark even on failure or cancellation, so the same
                    // reply can be translated again later.
                    translatingTexts.add(response)
                    try {
                        translation = deepSeekService.translateText(response)
                        // Null or blank results are not cached, so the next request for the same
                        // reply calls the service again.
                        if (translation != null && translation.isNotBlank()) {
                            translationCache[response] = translation
                        }
                        Log.d("ChatViewModel", "翻譯結果: $translation")
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it is not logged as a translation failure
                        // and stops the coroutine.
                        throw e
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "翻譯失敗", e)
                    } finally {
                        translatingTexts.remove(response)
                    }
                }
            }
            
            val aiMessage = UiChatMessage(
                text = response,
                isUser = false,
                translation = translation
            )
            
            // 先添加文字回應
            updatedMessages.add(aiMessage)
            
            // 然後播放語音
            speakMessage(response)
        }
        
        _messages.value = updatedMessages
        // 記錄最後一則AI消息
        val finalAiMessage = updatedMessages.lastOrNull { !it.isUser && it.text != "..." }
        finalAiMessage?.let { recordConversationMessage(it) }
        
        // 記錄用戶發言（包含文法分析）
        recordUserSpeech(formattedText, confidence, grammarAnalysis)
        
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any throw but cancellation from correction, chat or translation lands here; the user
        // speech is still recorded, with null analysis.
        Log.e("ChatViewModel", "調用DeepSeek API異常", e)
        // 移除typing indicator
        val currentMessages = _messages.value.toMutableList()
        // Here the current `_messages` is re-read because a throw may come before or after the
        // local copy was made.
        if (currentMessages.isNotEmpty() && currentMessages.last().text == "...") {
            currentMessages.removeAt(currentMessages.size - 1)
        }
        
        val errorMessage = UiChatMessage(
            text = "I'm sorry, I didn't catch that. Could you please try speaking again?",
            isUser = false
        )
        currentMessages.add(errorMessage)
        _messages.value = currentMessages
        // 記錄對話消息（錯誤訊息也記錄）
        recordConversationMessage(errorMessage)
        
        // 記錄用戶發言即使出錯
        recordUserSpeech(formattedText, confidence, null)
    }
}
