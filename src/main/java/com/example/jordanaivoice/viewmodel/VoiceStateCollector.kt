/*
 * Copies each emitted `SpeechState` into `_speechState`, which `VoiceResultCollector` reads before
 * posting an error message.
 */
package com.example.jordanaivoice.viewmodel

import com.example.jordanaivoice.service.SpeechState
import kotlinx.coroutines.flow.FlowCollector

/** 收集語音狀態並更新 ChatViewModel 的 _speechState。 */
internal class VoiceStateCollector(private val model: ChatViewModel) : FlowCollector<SpeechState> {
    override suspend fun emit(value: SpeechState) {
        model._speechState.value = value
    }
}
