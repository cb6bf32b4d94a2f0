package com.example.jordanaivoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jordanaivoice.config.DifficultyLevel
import com.example.jordanaivoice.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(onStart: (DifficultyLevel) -> Unit, viewModel: ChatViewModel) {
    var selected by remember { mutableStateOf(DifficultyLevel.LEVEL_3) }
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = Brush.verticalGradient(colors = listOf(Color(0xFFF59E0B), Color(0xFFD97706)))),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.widthIn(max = 480.dp).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "選擇難度", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color.White)
            DifficultyLevel.entries.forEach { level ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = level == selected, onClick = { selected = level })
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = level == selected, onClick = { selected = level })
                    Text(text = level.label, fontSize = 18.sp, color = Color.White)
                }
            }
            Button(
                onClick = { onStart(selected) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFFF59E0B))
            ) {
                Text(text = "開始對話", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = { scope.launch { viewModel.logout() } }) {
                Text(text = "登出", color = Color(0xFFFEF3C7))
            }
        }
    }
}
