package com.example.jordanaivoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jordanaivoice.data.ConversationSession
import com.example.jordanaivoice.viewmodel.ChatViewModel

@Composable
fun ConversationReportScreen(session: ConversationSession, viewModel: ChatViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFEF3C7))
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(text = "對話報告", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD97706))
        Text(text = "難度：${session.difficulty.label}")
        Text(text = "對話時間：${session.sessionDuration}")
        Text(text = "總體評分：${session.overallScore}")
        Text(text = "文法正確率：${session.grammarCorrectRate}")

        Text(text = "你的發言", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD97706))
        session.userSpeechRecords.forEach { record ->
            Column(modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp)) {
                Text(text = record.text, fontWeight = FontWeight.Bold)
                if (record.grammarCorrect) {
                    Text(text = "✅ 文法正確", color = Color(0xFF10b981))
                } else {
                    Text(text = "⚠️ 修正：${record.correctedText}", color = Color(0xFFD97706))
                    record.grammarExplanation?.let { Text(text = "說明：$it", color = Color(0xFF6B7280)) }
                }
            }
        }

        Text(text = "對話紀錄", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD97706))
        session.conversationMessages.forEach { message ->
            Text(text = (if (message.isUser) "你：" else "Dino：") + message.text)
            message.translation?.let { Text(text = it, color = Color(0xFF6B7280)) }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(top = 16.dp)) {
            Button(
                onClick = { viewModel.restartConversation() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B), contentColor = Color.White)
            ) {
                Text(text = "重新開始")
            }
            OutlinedButton(onClick = { viewModel.returnToSetup() }) {
                Text(text = "返回設定", color = Color(0xFFD97706))
            }
        }
    }
}
