package com.example.jordanaivoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jordanaivoice.data.UiChatMessage
import com.example.jordanaivoice.viewmodel.ChatViewModel

// One chat message; ChatScreenItemsContent draws it for each item of the chat list
@Composable
fun ChatBubble(message: UiChatMessage, viewModel: ChatViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (message.isUser) Alignment.End else Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(
                    color = if (message.isUser) Color(0xFFF59E0B) else Color.White,
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(12.dp)
        ) {
            Text(
                text = message.text,
                fontSize = 18.sp,
                color = if (message.isUser) Color.White else Color(0xFF1F2937),
                modifier = Modifier.clickable { viewModel.clickToSpeak(message.text) }
            )
            message.translation?.let { translation ->
                Text(
                    text = translation,
                    fontSize = 15.sp,
                    color = if (message.isUser) Color(0xFFFEF3C7) else Color(0xFFD97706),
                    modifier = Modifier.padding(top = 4.dp).clickable { viewModel.speakTaiwaneseTranslation(translation) }
                )
            }
        }
        if (message.isUser) {
            message.confidence?.let { confidence ->
                val (label, percentage) = viewModel.getConfidenceScore(confidence)
                Text(
                    text = "$label ${percentage.toInt()}%",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = viewModel.getScoreColor(percentage)
                )
            }
            when (message.grammarCorrect) {
                true -> Text(text = "✅ 文法正確", fontSize = 13.sp, color = Color(0xFF10b981))
                false -> Column(horizontalAlignment = Alignment.End) {
                    Text(text = "⚠️ 修正：${message.correctedText}", fontSize = 13.sp, color = Color(0xFFD97706))
                    message.grammarExplanation?.let { Text(text = "說明：$it", fontSize = 13.sp, color = Color(0xFF6B7280)) }
                }
                null -> {}
            }
        }
    }
}
