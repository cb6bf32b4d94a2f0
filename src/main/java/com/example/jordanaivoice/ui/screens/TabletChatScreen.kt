package com.example.jordanaivoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.jordanaivoice.data.UiChatMessage
import com.example.jordanaivoice.service.SpeechState
import com.example.jordanaivoice.viewmodel.ChatViewModel

// Two messages can share a timestamp, so the key also takes the speaker and the text.
private fun messageKey(item: Any?): Any = (item as UiChatMessage).let { "${it.timestamp}:${it.isUser}:${it.text}" }

@Composable
fun TabletChatScreen(
    viewModel: ChatViewModel,
    messages: List<UiChatMessage>,
    speechState: SpeechState,
    isAiSpeaking: Boolean
) {
    val showTranslation by viewModel.showTranslation.collectAsStateWithLifecycle()
    val grammarAnalysis by viewModel.grammarAnalysis.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val itemContent = remember(messages, viewModel) { ChatScreenItemsContent(messages, viewModel) }

    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Row(modifier = Modifier.fillMaxSize().background(Color(0xFFFEF3C7))) {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxHeight().padding(16.dp)
        ) {
            items(
                count = messages.size,
                key = ChatScreenItemsKey(::messageKey, messages),
                contentType = ChatScreenItemsContentType(ChatScreenItemsNullContentType, messages)
            ) { index ->
                itemContent.invoke(this, index, currentComposer, 0)
            }
        }
        Column(
            modifier = Modifier
                .width(320.dp)
                .fillMaxHeight()
                .background(Color(0xFFF59E0B))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "DINO AI 會話教師", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text(
                text = when {
                    isAiSpeaking -> "Dino 說話中..."
                    speechState == SpeechState.Listening -> "聆聽中..."
                    speechState == SpeechState.Processing -> "辨識中..."
                    else -> "按下麥克風開始說話"
                },
                color = Color.White
            )
            Button(
                onClick = {
                    if (speechState == SpeechState.Listening) viewModel.stopListening() else viewModel.startListening()
                },
                enabled = !isAiSpeaking && speechState != SpeechState.Processing,
                modifier = Modifier.fillMaxWidth().height(72.dp),
                shape = RoundedCornerShape(36.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (speechState == SpeechState.Listening) Color(0xFFDC2626) else Color.White,
                    contentColor = if (speechState == SpeechState.Listening) Color.White else Color(0xFFD97706),
                    disabledContainerColor = Color(0xFFFDE68A),
                    disabledContentColor = Color(0xFF92400E)
                )
            ) {
                Text(
                    text = if (speechState == SpeechState.Listening) "⏹ 停止" else "🎤 說話",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = "中文翻譯", color = Color.White, modifier = Modifier.padding(end = 8.dp))
                Switch(checked = showTranslation, onCheckedChange = { viewModel.toggleTranslation() })
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color.White, RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(text = "文法分析", fontWeight = FontWeight.Bold, color = Color(0xFFD97706))
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = grammarAnalysis ?: "說一句英文，這裡會顯示文法分析。", color = Color(0xFF1F2937))
            }
            OutlinedButton(onClick = { viewModel.finishConversation() }, modifier = Modifier.fillMaxWidth()) {
                Text(text = "結束對話", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
