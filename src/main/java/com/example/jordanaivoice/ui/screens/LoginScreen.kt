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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LoginScreen(
    onLogin: (String, String, Boolean, Boolean) -> Unit,
    onClearError: () -> Unit,
    savedUsername: String,
    savedPassword: String,
    savedRememberUsername: Boolean,
    savedRememberPassword: Boolean,
    loginError: String?,
    isLoading: Boolean
) {
    var username by remember(savedUsername) { mutableStateOf(if (savedRememberUsername) savedUsername else "") }
    var password by remember(savedPassword) { mutableStateOf(savedPassword) }
    var rememberUsername by remember(savedRememberUsername) { mutableStateOf(savedRememberUsername) }
    var rememberPassword by remember(savedRememberPassword) { mutableStateOf(savedRememberPassword) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = Brush.verticalGradient(colors = listOf(Color(0xFFF59E0B), Color(0xFFD97706)))),
        contentAlignment = Alignment.Center
    ) {
        Card(modifier = Modifier.widthIn(max = 480.dp).padding(32.dp), shape = RoundedCornerShape(24.dp)) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "會員登入", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD97706))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it; onClearError() },
                    label = { Text("帳號") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; onClearError() },
                    label = { Text("密碼") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberUsername, onCheckedChange = { rememberUsername = it })
                    Text("記住帳號")
                    Checkbox(checked = rememberPassword, onCheckedChange = { rememberPassword = it })
                    Text("記住密碼")
                }
                loginError?.let { Text(text = it, color = Color(0xFFDC2626)) }
                Button(
                    onClick = { onLogin(username, password, rememberUsername, rememberPassword) },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(28.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF59E0B), contentColor = Color.White)
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFD97706))
                    } else {
                        Text(text = "登入", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
