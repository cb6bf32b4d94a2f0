/*
 * Shows a full-screen welcome page: an amber gradient backdrop with a centred column that holds a
 * greeting, the "DINO AI conversation teacher" title, a prompt to practise English with Dino, and
 * a start button. The screen keeps no state. Tapping the button only calls the onStartClick
 * callback passed in, so what happens next is left to the caller.
 */
package com.example.jordanaivoice.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun WelcomeScreen(onStartClick: () -> Unit) {
    // The gradient runs from the lighter amber at the top to the darker one at the bottom, and
    // Center alignment places the column in the middle of the screen both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFFF59E0B), Color(0xFFD97706))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The 32dp padding keeps the wrapped text clear of the screen edges on narrow devices.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "歡迎來到",
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = "DINO AI 會話教師",
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                textAlign = TextAlign.Center
            )
            
            Spacer(modifier = Modifier.height(32.dp))
            
            // The cream colour sets the prompt apart from the white headings, and a 24sp line
            // height on 16sp text gives 1.5 times spacing when the prompt wraps.
            Text(
                text = "點擊下方按鈕，開始跟 Dino 練習英文吧！",
                fontSize = 16.sp,
                color = Color(0xFFFEF3C7),
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )
            
            // The gaps grow from 16dp to 32dp to 48dp, so the button stands further apart than the
            // headings do.
            Spacer(modifier = Modifier.height(48.dp))
            
            // The button takes 70% of the column width. Its 28dp corners are half of its 56dp
            // height, which makes a pill shape, and its white fill with amber text reverses the
            // backdrop colours.
            Button(
                onClick = onStartClick,
                modifier = Modifier
                    .fillMaxWidth(0.7f)
                    .height(56.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color(0xFFF59E0B)
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp)
            ) {
                // The label reads "start practising".
                Text(text = "開始練習", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
