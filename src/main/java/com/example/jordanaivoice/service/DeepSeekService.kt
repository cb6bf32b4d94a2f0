package com.example.jordanaivoice.service

import android.util.Log
import com.example.jordanaivoice.BuildConfig
import com.example.jordanaivoice.data.ChatMessage
import com.example.jordanaivoice.data.DeepSeekRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL

private const val GRAMMAR_PROMPT = "You are an English grammar checker. Correct the grammar of the user's English sentence. " +
    "Answer only with JSON: {\"corrected\": \"the corrected sentence\", \"explanation_zh\": " +
    "\"a short explanation of the changes in Traditional Chinese\"}. If the sentence is correct, give it back unchanged."

private const val TRANSLATION_PROMPT = "Translate the user's English text into Traditional Chinese as used in Taiwan. " +
    "Answer with the translation only."

// DeepSeek 聊天 API：對話、文法修正與翻譯
class DeepSeekService() {

    companion object {
        // sendMessage's answer when the request fails
        const val API_ERROR_REPLY = "Sorry, API Error: the request failed"
    }

    @Serializable
    data class GrammarResult(val corrected: String, val explanation_zh: String)

    // The API's address is a setting, so that runs and tests can point it at the stand-in in stubs/.
    private val baseUrl: String
        get() = System.getProperty("deepseek.base.url", "https://api.deepseek.com")

    private val json = Json { ignoreUnknownKeys = true }
    private var systemPrompt = ""
    private val history = mutableListOf<ChatMessage>()

    fun updateSystemPrompt(prompt: String) {
        systemPrompt = prompt
        history.clear()
    }

    suspend fun sendMessage(text: String): String {
        history += ChatMessage("user", text)
        val reply = complete(listOf(ChatMessage("system", systemPrompt)) + history)
        if (reply == null) {
            history.removeAt(history.lastIndex)
            return API_ERROR_REPLY
        }
        history += ChatMessage("assistant", reply)
        return reply
    }

    suspend fun correctGrammar(text: String): GrammarResult? {
        val answer = complete(listOf(ChatMessage("system", GRAMMAR_PROMPT), ChatMessage("user", text))) ?: return null
        return try {
            json.decodeFromString<GrammarResult>(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1))
        } catch (e: Exception) {
            Log.w("DeepSeekService", "文法結果不是 JSON: $answer", e)
            null
        }
    }

    suspend fun translateText(text: String): String? =
        complete(listOf(ChatMessage("system", TRANSLATION_PROMPT), ChatMessage("user", text)))?.trim()

    // POSTs the messages to /chat/completions and returns choices[0].message.content, or null on any failure.
    private suspend fun complete(messages: List<ChatMessage>): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL("$baseUrl/chat/completions").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 60000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Authorization", "Bearer " + BuildConfig.DEEPSEEK_API_KEY)
            val body = json.encodeToString(DeepSeekRequest.serializer(), DeepSeekRequest(messages = messages))
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("DeepSeekService", "API 回應代碼: ${connection.responseCode}")
                return@withContext null
            }
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            json.parseToJsonElement(answer).jsonObject["choices"]!!.jsonArray[0]
                .jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
        } catch (e: Exception) {
            Log.e("DeepSeekService", "API 呼叫失敗", e)
            null
        }
    }
}
