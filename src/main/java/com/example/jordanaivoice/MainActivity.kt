/*
 * Routes the app between its screens. A welcome screen is shown first; after it, DinoAIVoiceApp
 * picks login, report, setup or chat from the ChatViewModel's state flows, checked in that order.
 * It also handles the microphone permission. When setup asks to start before the permission is
 * granted, the chosen difficulty is held in local state, and a permission-keyed effect starts the
 * session once the grant arrives.
 */
package com.example.jordanaivoice

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.jordanaivoice.config.DifficultyLevel
import com.example.jordanaivoice.ui.screens.ConversationReportScreen
import com.example.jordanaivoice.ui.screens.LoginScreen
import com.example.jordanaivoice.ui.screens.SetupScreen
import com.example.jordanaivoice.ui.screens.TabletChatScreen
import com.example.jordanaivoice.ui.screens.WelcomeScreen
import com.example.jordanaivoice.viewmodel.ChatViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // viewModel() scopes the ChatViewModel to this activity, so every screen below shares one
      // instance and its state across recompositions.
      val viewModel: ChatViewModel = viewModel()
      // WelcomeScreen comes first; its button leads into the app.
      var started by rememberSaveable { mutableStateOf(false) }
      // Because started is held with rememberSaveable, it survives configuration changes, and the
      // welcome screen is not shown again after rotation.
      if (started) {
        DinoAIVoiceApp(viewModel)
      } else {
        WelcomeScreen(onStartClick = { started = true })
      }
    }
  }
}

/**
 * Each branch below is chosen fresh on every recomposition, so any change to a collected flow can
 * switch the visible screen.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun DinoAIVoiceApp(viewModel: ChatViewModel) {
  val scope = rememberCoroutineScope()
  // This permission state is read both by the startup request and by the deferred-start logic
  // further down.
  val audioPermissionState = rememberPermissionState(android.Manifest.permission.RECORD_AUDIO)
  // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
  // new value triggers a recomposition.
  val showSetup by viewModel.showSetup.collectAsStateWithLifecycle()
  val showReport by viewModel.showReport.collectAsStateWithLifecycle()
  val currentSession by viewModel.currentSession.collectAsStateWithLifecycle()
  val messages by viewModel.messages.collectAsStateWithLifecycle()
  val speechState by viewModel.speechState.collectAsStateWithLifecycle()
  val isAiSpeaking by viewModel.isAiSpeaking.collectAsStateWithLifecycle()
  val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
  val savedUsername by viewModel.savedUsername.collectAsStateWithLifecycle()
  val savedPassword by viewModel.savedPassword.collectAsStateWithLifecycle()
  val savedRememberUsername by viewModel.savedRememberUsername.collectAsStateWithLifecycle()
  val savedRememberPassword by viewModel.savedRememberPassword.collectAsStateWithLifecycle()
  val loginError by viewModel.loginError.collectAsStateWithLifecycle()
  val isLoginLoading by viewModel.isLoginLoading.collectAsStateWithLifecycle()

  // Keyed on Unit, this effect runs once when the composable enters composition and asks for the
  // microphone if it is missing.
  LaunchedEffect(Unit) {
    Log.d("MainActivity", "=== 初始權限檢查 ===")
    Log.d("MainActivity", "Permission granted: ${audioPermissionState.status.isGranted}")
    Log.d("MainActivity", "Should show rationale: ${audioPermissionState.status.shouldShowRationale}")
    if (!audioPermissionState.status.isGranted) {
        Log.d("MainActivity", "正在請求權限...")
        audioPermissionState.launchPermissionRequest()
    }
  }

  // Holds a start request made while the permission was missing; remember does not survive
  // configuration changes, so such a request is lost then.
  var pendingDifficulty by remember { mutableStateOf<DifficultyLevel?>(null) }
  var requestedStart by remember { mutableStateOf(false) }

  LaunchedEffect(audioPermissionState.status.isGranted, requestedStart) {
    if (requestedStart && audioPermissionState.status.isGranted && showSetup) {
      pendingDifficulty?.let { viewModel.startApp(it) }
      requestedStart = false
      pendingDifficulty = null
    }
  }

  // 如果未登入，顯示登入頁面
  if (!isLoggedIn) {
    // Login takes precedence over every other screen while isLoggedIn is false.
    LoginScreen(
      onLogin = { username, password, rememberUsername, rememberPassword ->
        scope.launch {
          // The login call runs in the composition's coroutine scope, so leaving composition
          // cancels it. Exceptions are only logged, and any visible error must come from
          // loginError.
          try {
            viewModel.login(username, password, rememberUsername, rememberPassword)
          } catch (e: Exception) {
            Log.e("MainActivity", "Login error", e)
          }
        }
      },
      onClearError = { viewModel.resetLoginState() },
      savedUsername = savedUsername,
      savedPassword = savedPassword,
      savedRememberUsername = savedRememberUsername,
      savedRememberPassword = savedRememberPassword,
      loginError = loginError,
      isLoading = isLoginLoading
    )
  } else if (showReport) {
    // 顯示對話報告
    currentSession?.let { session ->
      ConversationReportScreen(
        session = session,
        viewModel = viewModel
      )
    } ?: run {
      // 如果沒有當前會話，返回設定頁面
      viewModel.returnToSetup()
    }
  } else if (showSetup) {
    // 顯示設定畫面
    SetupScreen(
      onStart = { selectedDifficulty ->
        if (audioPermissionState.status.isGranted) {
          // With the permission already granted, the session starts at once.
          viewModel.startApp(selectedDifficulty)
        } else {
          // The choice is stored so the effect above can complete the start after the permission
          // dialog returns.
          pendingDifficulty = selectedDifficulty
          requestedStart = true
          audioPermissionState.launchPermissionRequest()
        }
      },
      viewModel = viewModel
    )
  } else {
    // 對話使用平板版介面
    TabletChatScreen(
      viewModel = viewModel,
      messages = messages,
      speechState = speechState,
      isAiSpeaking = isAiSpeaking
    )
  }
}
