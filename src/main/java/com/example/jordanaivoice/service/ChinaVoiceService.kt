package com.example.jordanaivoice.service

import android.app.Application
import android.speech.tts.TextToSpeech
import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import kotlin.coroutines.resume

// 台灣口音中文語音服務（zh-TW TextToSpeech），用於翻譯朗讀及標準語音失敗時的備援
class ChinaVoiceService(private val application: Application) {

    private var tts: TextToSpeech? = null
    // startApp's initialisation and a fallback speak can overlap; they share one engine.
    private val initializing = Mutex()

    suspend fun initializeTTS() = initializing.withLock {
        if (tts != null) return@withLock
        var engine: TextToSpeech? = null
        val ready = suspendCancellableCoroutine { continuation ->
            engine = TextToSpeech(application) { status ->
                if (continuation.isActive) continuation.resume(status == TextToSpeech.SUCCESS)
            }
        }
        Log.d("ChinaVoiceService", "zh-TW TTS 初始化: $ready")
        if (ready) {
            engine?.language = Locale.TAIWAN
            tts = engine
        } else {
            engine?.shutdown()
        }
    }

    suspend fun speak(text: String): Boolean {
        initializeTTS()
        val engine = tts ?: return false
        return engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString()) == TextToSpeech.SUCCESS
    }

    fun cleanup() {
        tts?.shutdown()
        tts = null
    }
}
