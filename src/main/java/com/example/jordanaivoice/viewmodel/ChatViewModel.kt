/*
 * Drives a spoken English-practice chat. It keeps login state persisted in SharedPreferences, the
 * visible message list, the current ConversationSession and the UI flags, each exposed as a
 * read-only StateFlow over a private or internal mutable one. A session starts in startApp, which
 * sets the difficulty prompt, starts collecting the voice service's result and state flows, and
 * speaks a welcome line. Each recognized utterance goes through handleUserSpeech, which appends
 * the user message and a "..." placeholder and then hands off to processUserSpeech. Messages go
 * into both the UI list and, except placeholders, the session record, and later translation or
 * grammar results are patched into both by matching on message text. finishConversation freezes
 * the session for the report, while returnToSetup wipes conversation state but keeps the
 * translation cache and login data.
 */
package com.example.jordanaivoice.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.jordanaivoice.config.DifficultyLevel
import com.example.jordanaivoice.data.ConversationMessage
import com.example.jordanaivoice.data.ConversationSession
import com.example.jordanaivoice.data.UiChatMessage
import com.example.jordanaivoice.data.UserSpeechRecord
import com.example.jordanaivoice.service.ChinaVoiceService
import com.example.jordanaivoice.service.DeepSeekService
import com.example.jordanaivoice.service.LoginService
import com.example.jordanaivoice.service.SpeechState
import com.example.jordanaivoice.service.WorkingVoiceService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Creates its own instances of all four services, so they live exactly as long as this ViewModel;
 * onCleared releases the two voice services.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    // 智能語音服務
    private val voiceService = WorkingVoiceService(application)

    // 大陸語音服務
    private val chinaVoiceService = ChinaVoiceService(application)

    /**
     * Internal rather than private, like several mutable flows below, so other code in the module
     * can reach it; here it supplies translations and receives the difficulty's system prompt.
     */
    internal val deepSeekService = DeepSeekService()

    // 登入服務
    private val loginService = LoginService(application)
    /**
     * Holds the persisted login under the keys username, password, remember_username,
     * remember_password, user_token, login_time and auto_login. saveLoginState writes them,
     * clearLoginState removes part of them, and loadSavedCredentials reads them back into the
     * flows.
     */
    private val prefs: SharedPreferences =
        application.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)

    // 應用狀態
    internal val _messages = MutableStateFlow<List<UiChatMessage>>(emptyList())
    val messages: StateFlow<List<UiChatMessage>> = _messages.asStateFlow()

    /**
     * Only reset in this class, to Idle by returnToSetup.
     */
    internal val _speechState = MutableStateFlow<SpeechState>(SpeechState.Idle)
    val speechState: StateFlow<SpeechState> = _speechState.asStateFlow()

    /**
     * Guard shared by clickToSpeak, speakTaiwaneseTranslation and startListening, which all return
     * without acting while it is true. It is set true when each playback starts and cleared by the
     * TTS completion callback or a finally block.
     */
    private val _isAiSpeaking = MutableStateFlow(false)
    val isAiSpeaking: StateFlow<Boolean> = _isAiSpeaking.asStateFlow()

    internal val _grammarAnalysis = MutableStateFlow<String?>(null)
    val grammarAnalysis: StateFlow<String?> = _grammarAnalysis.asStateFlow()

    // 會話狀態
    private val _showSetup = MutableStateFlow(true)
    val showSetup: StateFlow<Boolean> = _showSetup.asStateFlow()

    private val _showReport = MutableStateFlow(false)
    val showReport: StateFlow<Boolean> = _showReport.asStateFlow()

    /**
     * Null outside a conversation. recordUserSpeech, recordConversationMessage and the translation
     * and grammar updaters all return early when it is null, so nothing is recorded before
     * startApp or after returnToSetup.
     */
    private val _currentSession = MutableStateFlow<ConversationSession?>(null)
    val currentSession: StateFlow<ConversationSession?> = _currentSession.asStateFlow()

    /**
     * Written by startApp; restartConversation takes the difficulty from the session instead of
     * this field.
     */
    private var currentDifficulty = DifficultyLevel.LEVEL_3

    // 登入狀態
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Also supplies the account for the logout call; saveLoginState sets it even when the username
     * is not remembered.
     */
    private val _savedUsername = MutableStateFlow("")
    val savedUsername: StateFlow<String> = _savedUsername.asStateFlow()

    private val _savedPassword = MutableStateFlow("")
    val savedPassword: StateFlow<String> = _savedPassword.asStateFlow()

    private val _savedRememberUsername = MutableStateFlow(false)
    val savedRememberUsername: StateFlow<Boolean> = _savedRememberUsername.asStateFlow()

    private val _savedRememberPassword = MutableStateFlow(false)
    val savedRememberPassword: StateFlow<Boolean> = _savedRememberPassword.asStateFlow()

    /**
     * When empty, logout skips the server call and only clears local state.
     */
    private val _userToken = MutableStateFlow("")
    val userToken: StateFlow<String> = _userToken.asStateFlow()

    private val _autoLoginEnabled = MutableStateFlow(false)
    val autoLoginEnabled: StateFlow<Boolean> = _autoLoginEnabled.asStateFlow()

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    private val _isLoginLoading = MutableStateFlow(false)
    val isLoginLoading: StateFlow<Boolean> = _isLoginLoading.asStateFlow()

    // 翻譯功能
    internal val _showTranslation = MutableStateFlow(false)
    val showTranslation: StateFlow<Boolean> = _showTranslation.asStateFlow()

    // 翻譯快取記錄（原文 -> 中文翻譯）
    internal val translationCache = mutableMapOf<String, String>()
    /**
     * Texts with a request in flight. Both translateAllMessages and handleUserSpeech check it so a
     * text is not sent twice at once, and both remove it in finally so a failed request doesn't
     * block later retries.
     */
    internal val translatingTexts = mutableSetOf<String>() // 正在翻譯中的文字


    /**
     * Handles of the two collectors launched in startVoiceServiceListening, kept so they can be
     * cancelled before a restart or when a conversation ends.
     */
    private var speechResultsJob: Job? = null
    private var speechStateJob: Job? = null

    /**
     * Runs once per ViewModel, restoring the persisted login before any screen reads isLoggedIn.
     */
    init {
        loadSavedCredentials()
    }

    /**
     * Copies every persisted login field into its flow, then decides whether the stored login
     * still counts. It is called from init and again from saveLoginState after a successful login.
     */
    private fun loadSavedCredentials() {
        _savedUsername.value = prefs.getString("username", "") ?: ""
        _savedPassword.value = prefs.getString("password", "") ?: ""
        _savedRememberUsername.value = prefs.getBoolean("remember_username", false)
        _savedRememberPassword.value = prefs.getBoolean("remember_password", false)
        _userToken.value = prefs.getString("user_token", "") ?: ""
        _autoLoginEnabled.value = prefs.getBoolean("auto_login", false)

        // loginTime is 0 when it was never stored or was removed by clearLoginState. The loginTime
        // > 0 check below rejects that case, because timeDiff would otherwise equal the whole
        // current epoch time.
        val loginTime = prefs.getLong("login_time", 0)
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - loginTime

        Log.d("ChatViewModel", "=== 自動登入檢查 ===")
        Log.d("ChatViewModel", "Login time: $loginTime")
        Log.d("ChatViewModel", "Current time: $currentTime")
        Log.d("ChatViewModel", "Time difference: ${timeDiff / 1000 / 60} 分鐘")
        Log.d("ChatViewModel", "Auto login enabled: ${_autoLoginEnabled.value}")
        Log.d("ChatViewModel", "Has valid username: ${_savedUsername.value.isNotEmpty()}")

        // Auto-login needs the flag, a remembered username (saveLoginState removes it otherwise)
        // and a login under seven days old: 7*24*60*60*1000 = 604,800,000 ms, which still fits in
        // Int. Example: a login 3 days ago gives a timeDiff of 259,200,000, under the limit, so
        // the user counts as logged in without any request.
        if (_autoLoginEnabled.value && _savedUsername.value.isNotEmpty() && timeDiff < 7 * 24 * 60 * 60 * 1000 && loginTime > 0) {
            _isLoggedIn.value = true
            Log.d("ChatViewModel", "自動登入成功")
        } else if (!_isLoggedIn.value) {
            Log.d("ChatViewModel", "登入狀態無效或過期，清除狀態")
            clearLoginState()
        }
    }

    /**
     * login calls this first, so each attempt starts without the previous error.
     */
    fun resetLoginState() {
        _loginError.value = null
        _isLoginLoading.value = false
        Log.d("ChatViewModel", "Login state reset")
    }

    /**
     * Suspends on the network call and returns true only for response code "100". Every failure
     * path sets loginError to a user-facing message instead of throwing. isLoginLoading stays true
     * for the whole call, because finally clears it on every path, including exceptions.
     */
    suspend fun login(
        username: String,
        password: String,
        rememberUsername: Boolean,
        rememberPassword: Boolean
    ): Boolean {
        resetLoginState()
        _isLoginLoading.value = true
        Log.d("ChatViewModel", "Login attempt started - isLoading: ${_isLoginLoading.value}")

        return try {
            Log.d("ChatViewModel", "=== 開始登入 ===")
            val response = loginService.login(username, password)
            Log.d("ChatViewModel", "Login response received: $response")

            when {
                response == null -> {
                    _loginError.value = "網路連接失敗，請檢查網路設定"
                    Log.e("ChatViewModel", "Login response is null")
                    false
                }

                // On success the token defaults to an empty string when the response carries none;
                // saveLoginState still records the login time and enables auto-login.
                response.code == "100" -> {
                    Log.d("ChatViewModel", "登入成功！")
                    _isLoggedIn.value = true

                    saveLoginState(
                        username,
                        password,
                        response.data?.token ?: "",
                        rememberUsername,
                        rememberPassword
                    )
                    Log.d("ChatViewModel", "=== 登入成功，保存狀態 ===")
                    Log.d("ChatViewModel", "Username: $username")
                    Log.d("ChatViewModel", "Has token: ${(response.data?.token ?: "").isNotEmpty()}")
                    Log.d("ChatViewModel", "Login time: ${System.currentTimeMillis()}")
                    true
                }

                else -> {
                    // Known codes map to fixed messages. Any other code falls back to the server
                    // msg plus the code; for example, code 500 with no msg gives "登入失敗: 未知錯誤 (代碼:
                    // 500)".
                    val errorMessage = when (response.code) {
                        "401" -> "參數資料錯誤"
                        "411" -> "帳號錯誤"
                        "412" -> "密碼錯誤"
                        "413" -> "尚未啟用"
                        "414" -> "帳號已到期"
                        "415" -> "狀態未啟用"
                        "416" -> "課程未啟用"
                        else -> "登入失敗: ${response.msg ?: "未知錯誤"} (代碼: ${response.code})"
                    }
                    _loginError.value = errorMessage
                    Log.e("ChatViewModel", "Login failed: $errorMessage")
                    false
                }
            }
        } catch (e: Exception) {
            val errorMessage = "網路錯誤: ${e.message}"
            _loginError.value = errorMessage
            Log.e("ChatViewModel", "Login exception", e)
            false
        } finally {
            _isLoginLoading.value = false
            Log.d("ChatViewModel", "Login attempt finished - isLoading: ${_isLoginLoading.value}")
        }
    }

    /**
     * Username and password are stored only when the matching remember flag is set and are removed
     * otherwise, while the token, login time and auto_login are always written. apply() writes to
     * disk asynchronously but updates the in-memory preferences at once, so the
     * loadSavedCredentials call below already reads the new values.
     */
    private fun saveLoginState(
        username: String,
        password: String,
        token: String,
        rememberUsername: Boolean,
        rememberPassword: Boolean
    ) {
        prefs.edit().apply {
            if (rememberUsername) {
                putString("username", username)
                putBoolean("remember_username", true)
            } else {
                remove("username")
                putBoolean("remember_username", false)
            }

            if (rememberPassword) {
                putString("password", password)
                putBoolean("remember_password", true)
            } else {
                remove("password")
                putBoolean("remember_password", false)
            }

            putString("user_token", token)
            putLong("login_time", System.currentTimeMillis())
            putBoolean("auto_login", true)
            apply()
        }

        // Reloading refreshes every flow from prefs and sets savedUsername to "" when the username
        // was not remembered, which is why the next line overrides it.
        loadSavedCredentials()
        // 登出 API 需要帳號，即使未記住帳號
        _savedUsername.value = username
    }

    /**
     * Drops only the session part of the login (token, timestamp and auto-login). The remembered
     * username, password and their flags stay, so the login form can still be prefilled. It does
     * not touch isLoggedIn; callers set that themselves.
     */
    private fun clearLoginState() {
        prefs.edit().apply {
            remove("user_token")
            remove("login_time")
            putBoolean("auto_login", false)
            apply()
        }
        _userToken.value = ""
        _autoLoginEnabled.value = false
    }

    /**
     * Always ends with local state cleared, isLoggedIn false and the setup screen restored. It
     * returns false only if something outside the inner API try throws, and that catch repeats the
     * same cleanup.
     */
    suspend fun logout(): Boolean {
        return try {
            val username = _savedUsername.value
            val token = _userToken.value

            Log.d("ChatViewModel", "=== 開始登出 ===")
            Log.d("ChatViewModel", "Username: $username")
            Log.d("ChatViewModel", "Has token: ${token.isNotEmpty()}")

            // 嘗試呼叫登出 API（失敗不影響本地清除）
            if (username.isNotEmpty() && token.isNotEmpty()) {
                try {
                    val response = loginService.logout(username, token)
                    Log.d("ChatViewModel", "Logout API response: ${response?.code}")
                    // 不論 API 結果如何，都繼續清除本地狀態
                } catch (e: Exception) {
                    Log.w("ChatViewModel", "Logout API 調用失敗，但繼續清除本地狀態", e)
                    // API 調用失敗不影響本地清除
                }
            }

            // 清除本地登入狀態
            clearLoginState()

            // 更新 UI 狀態
            _isLoggedIn.value = false
            returnToSetup()

            Log.d("ChatViewModel", "登出完成")
            true
        } catch (e: Exception) {
            Log.e("ChatViewModel", "登出異常", e)
            // 即使出現任何異常，也要清除本地狀態
            clearLoginState()
            _isLoggedIn.value = false
            returnToSetup()
            false
        }
    }

    /**
     * The flag flips before any translation starts, so speech that arrives while
     * translateAllMessages is still working already gets its own request from handleUserSpeech.
     */
    fun toggleTranslation() {
        viewModelScope.launch {
            val newShowTranslation = !_showTranslation.value
            _showTranslation.value = newShowTranslation

            if (newShowTranslation) {
                // 開啟翻譯時，翻譯所有現有訊息
                translateAllMessages()
            } else {
                // 關閉翻譯時，清除所有翻譯顯示（但不刪除快取）
                clearTranslationDisplay()
            }
        }
    }

    /**
     * Works on a snapshot of the list. Cache hits are written into the snapshot and merged only at
     * the end. Each new translation is awaited in turn and written straight into the live list, so
     * it appears as soon as it arrives. Placeholders, messages that already have a translation and
     * texts in flight elsewhere are skipped.
     */
    private suspend fun translateAllMessages() {
        val currentMessages = _messages.value.toMutableList()
        var hasChanges = false

        for (i in currentMessages.indices) {
            val message = currentMessages[i]

            // 跳過正在載入的訊息
            if (message.text == "...") continue

            // 跳過已有翻譯的訊息
            if (message.translation != null) continue

            // 檢查快取中是否已有翻譯
            val cachedTranslation = translationCache[message.text]
            if (cachedTranslation != null) {
                currentMessages[i] = message.copy(translation = cachedTranslation)
                // The session record is updated right away, even though the UI update waits for
                // the final merge.
                updateConversationMessageTranslation(message.text, cachedTranslation)
                hasChanges = true
                continue
            }

            // 檢查是否正在翻譯中
            if (translatingTexts.contains(message.text)) continue

            // 開始翻譯
            translatingTexts.add(message.text)
            try {
                // A null or blank result is discarded and not cached, so the text is tried again
                // the next time translation is turned on.
                val translation = deepSeekService.translateText(message.text)
                if (translation != null && translation.isNotBlank()) {
                    // 儲存到快取
                    translationCache[message.text] = translation

                    // 更新 UI 狀態（即時更新）
                    val updatedMessages = _messages.value.toMutableList()
                    val messageIndex = updatedMessages.indexOfFirst {
                        it.text == message.text && it.isUser == message.isUser
                    }
                    if (messageIndex != -1) {
                        updatedMessages[messageIndex] =
                            updatedMessages[messageIndex].copy(translation = translation)
                        _messages.value = updatedMessages
                    }

                    // 更新對話紀錄
                    updateConversationMessageTranslation(message.text, translation)
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "翻譯失敗: ${message.text}", e)
            } finally {
                translatingTexts.remove(message.text)
            }
        }

        // Example: a cache hit on the second message exists only in the snapshot. If a new message
        // arrived during a later request, mapping over the live list keeps that new message and
        // still fills in the second message's translation.
        if (hasChanges) {
            // 套用到目前的列表：翻譯期間可能已新增訊息或寫入其他翻譯
            _messages.value = _messages.value.map { live ->
                if (live.translation != null) live
                else currentMessages.find { it.text == live.text && it.isUser == live.isUser }
                    ?.translation?.let { live.copy(translation = it) } ?: live
            }
        }
    }

    /**
     * Removes translations from the UI list only. The cache and the session record keep theirs, so
     * turning translation back on refills messages from the cache without new requests.
     */
    private fun clearTranslationDisplay() {
        val currentMessages = _messages.value.toMutableList()
        var hasChanges = false

        for (i in currentMessages.indices) {
            if (currentMessages[i].translation != null) {
                currentMessages[i] = currentMessages[i].copy(translation = null)
                hasChanges = true
            }
        }

        if (hasChanges) {
            _messages.value = currentMessages
        }
    }

    /**
     * Ignores the "..." placeholder and any tap made while playback is running.
     */
    fun clickToSpeak(text: String) {
        if (text == "..." || _isAiSpeaking.value) return
        speakMessage(text)
    }

    // 播放台灣口音的翻譯音訊
    fun speakTaiwaneseTranslation(text: String) {
        // Blank text and taps during playback are ignored. Unlike speakMessage, this uses only
        // chinaVoiceService and clears the speaking flag in finally once speak returns.
        if (text.isBlank() || _isAiSpeaking.value) return

        viewModelScope.launch {
            _isAiSpeaking.value = true

            try {
                val success = chinaVoiceService.speak(text)
                Log.d("ChatViewModel", "台灣口音語音播放結果: $success")
            } catch (e: Exception) {
                Log.e("ChatViewModel", "台灣口音語音播放失敗", e)
            } finally {
                _isAiSpeaking.value = false
            }
        }
    }

    /**
     * The session must exist before addMessage runs, so that the welcome line is recorded into it.
     * chinaVoiceService's TTS initialization is launched without waiting for it, while the welcome
     * line is spoken through speakMessage.
     */
    fun startApp(difficulty: DifficultyLevel) {
        currentDifficulty = difficulty
        _showSetup.value = false
        _showReport.value = false

        _currentSession.value = ConversationSession(
            difficulty = difficulty,
            startTime = System.currentTimeMillis()
        )

        deepSeekService.updateSystemPrompt(difficulty.systemPrompt)
        // These fixed settings are applied again on every start, including restarts.
        voiceService.updateVoiceSettings(speechRate = 1.1f, pitch = 1.0f)
        startVoiceServiceListening()

        // 初始化大陸語音服務
        viewModelScope.launch {
            chinaVoiceService.initializeTTS()
        }

        addMessage(UiChatMessage(difficulty.welcomeMessage, false))
        speakMessage(difficulty.welcomeMessage)
    }

    /**
     * Cancels any earlier collectors first. Without that, a restart would leave two collectors on
     * the same flows, and every speech result would reach the ViewModel twice.
     */
    private fun startVoiceServiceListening() {
        speechResultsJob?.cancel()
        speechStateJob?.cancel()
        speechResultsJob = viewModelScope.launch {
            voiceService.speechResults.collect(VoiceResultCollector(this@ChatViewModel))
        }
        speechStateJob = viewModelScope.launch {
            voiceService.speechState.collect(VoiceStateCollector(this@ChatViewModel))
        }
    }

    /**
     * Does nothing while AI speech is flagged, so the microphone is never started during playback.
     */
    fun startListening() {
        if (_isAiSpeaking.value) return
        Log.d("ChatViewModel", "Starting listening...")
        voiceService.startListening()
    }

    fun stopListening() {
        voiceService.stopListening()
    }

    /**
     * Stamps endTime and stops input but keeps the messages and the session, which the report
     * shown next reads. The collectors are cancelled, so no further speech is handled until
     * startApp launches new ones.
     */
    fun finishConversation() {
        val session = _currentSession.value
        if (session != null) {
            _currentSession.value = session.copy(endTime = System.currentTimeMillis())
        }
        stopListening()
        speechResultsJob?.cancel()
        speechStateJob?.cancel()
        _showReport.value = true
    }

    /**
     * Resets all conversation state and stops listening, but leaves the login state, the
     * translation flag and the translation cache untouched. logout also calls it.
     */
    fun returnToSetup() {
        stopListening()
        speechResultsJob?.cancel()
        speechStateJob?.cancel()
        _messages.value = emptyList()
        _grammarAnalysis.value = null
        _speechState.value = SpeechState.Idle
        _isAiSpeaking.value = false
        _currentSession.value = null
        _showSetup.value = true
        _showReport.value = false
    }

    fun restartConversation() {
        // The difficulty is read before returnToSetup because that call sets the session to null;
        // with no session it falls back to LEVEL_3.
        val difficulty = _currentSession.value?.difficulty ?: DifficultyLevel.LEVEL_3
        returnToSetup()
        startApp(difficulty)
    }

    /**
     * Entry point for a recognized utterance. If translation is on and the text is neither cached
     * nor in flight, a translation request is launched. Then the user message and a "..."
     * placeholder for the reply are appended, and processUserSpeech runs in its own coroutine with
     * the text passed as both of its first two arguments.
     */
    internal fun handleUserSpeech(text: String, confidence: Float) {
        // 檢查是否需要翻譯這個用戶語音
        if (_showTranslation.value) {
            val cachedTranslation = translationCache[text]
            if (cachedTranslation == null && !translatingTexts.contains(text)) {
                // 開始翻譯用戶語音
                translatingTexts.add(text)
                viewModelScope.launch {
                    try {
                        val translation = deepSeekService.translateText(text)
                        if (translation != null && translation.isNotBlank()) {
                            // 儲存到快取
                            translationCache[text] = translation

                            // 更新 UI 狀態
                            val updatedMessages = _messages.value.toMutableList()
                            // Searches from the end, so when the same sentence was said before,
                            // the newest user message gets the translation; if none matches, only
                            // the cache and the session record change.
                            val messageIndex = updatedMessages.indexOfLast {
                                it.text == text && it.isUser
                            }
                            if (messageIndex != -1) {
                                updatedMessages[messageIndex] =
                                    updatedMessages[messageIndex].copy(translation = translation)
                                _messages.value = updatedMessages
                            }

                            // 更新對話紀錄
                            updateConversationMessageTranslation(text, translation)
                        }
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "用戶輸入翻譯失敗", e)
                    } finally {
                        translatingTexts.remove(text)
                    }
                }
            }
        }

        // The translation is read from the cache here. A cache hit fills it at once, while a text
        // just sent for translation has none yet and is filled later by the launched coroutine.
        val userMsg = UiChatMessage(
            text = text,
            isUser = true,
            confidence = confidence,
            translation = if (_showTranslation.value) translationCache[text] else null
        )
        addMessage(userMsg)
        addMessage(UiChatMessage("...", false))

        viewModelScope.launch {
            processUserSpeech(text, text, confidence)
        }
    }

    /**
     * Appends one record to the session and recomputes the mean confidence over all records; for
     * example, 0.9 and 0.7 give 0.8. With no grammar result the speech counts as correct;
     * otherwise it is correct only if the corrected text equals the original, ignoring case. Does
     * nothing without a session.
     */
    internal fun recordUserSpeech(
        text: String,
        confidence: Float,
        grammarResult: DeepSeekService.GrammarResult?
    ) {
        val session = _currentSession.value ?: return
        val isGrammarCorrect = grammarResult?.corrected?.equals(text, ignoreCase = true) ?: true
        val correctedText = grammarResult?.corrected
        val explanation = grammarResult?.explanation_zh
        val newRecord = UserSpeechRecord(
            text = text,
            confidence = confidence,
            grammarCorrect = isGrammarCorrect,
            correctedText = correctedText,
            grammarExplanation = explanation
        )
        val records = session.userSpeechRecords + newRecord
        val avgConfidence = records.map { it.confidence }.average().toFloat()

        // totalMessages is the UI list size at this moment, so it includes any "..." placeholder
        // still in the list.
        _currentSession.value = session.copy(
            userSpeechRecords = records,
            totalMessages = _messages.value.size,
            averageConfidence = avgConfidence
        )
    }

    internal fun buildGrammarReport(
        original: String,
        corrected: String,
        explanationZh: String
    ): String {
        if (original.equals(corrected, ignoreCase = true)) {
            return "✅ 文法正確\n\n原句：$original"
        }

        return buildString {
            appendLine("⚠️ 文法需要修正\n")
            appendLine("原句：$original")
            appendLine("修正：$corrected")
            if (!explanationZh.isBlank()) {
                append("說明：$explanationZh")
            }
        }
    }

    /**
     * Every message, placeholders included, goes into the UI list; the session record gets its
     * copy through recordConversationMessage.
     */
    internal fun addMessage(message: UiChatMessage) {
        _messages.value = _messages.value + message
        recordConversationMessage(message)
    }

    /**
     * Copies a UI message, with all its translation and grammar fields, into the session record.
     * It is skipped when there is no session and for the "..." placeholder, so the record holds
     * only real user and AI lines.
     */
    internal fun recordConversationMessage(message: UiChatMessage) {
        val session = _currentSession.value ?: return
        if (message.text == "...") return
        val conversationMessage = ConversationMessage(
            text = message.text,
            isUser = message.isUser,
            timestamp = message.timestamp,
            confidence = message.confidence,
            translation = message.translation,
            grammarCorrect = message.grammarCorrect,
            correctedText = message.correctedText,
            grammarExplanation = message.grammarExplanation
        )
        val updatedMessages = session.conversationMessages + conversationMessage
        _currentSession.value = session.copy(conversationMessages = updatedMessages)
    }

    /**
     * Fills in every recorded message with this exact text that lacks a translation, on either
     * side. Existing translations are never overwritten, and with no session it simply returns.
     */
    private fun updateConversationMessageTranslation(messageText: String, translation: String) {
        val session = _currentSession.value ?: return
        val updatedMessages = session.conversationMessages.map { msg ->
            if (msg.text == messageText && msg.translation == null) {
                msg.copy(translation = translation)
            } else {
                msg
            }
        }
        _currentSession.value = session.copy(conversationMessages = updatedMessages)
    }

    /**
     * Applies a grammar result in two places: the newest user message in the UI list with this
     * text, and every recorded user message with this text that still lacks a grammar verdict.
     * Correctness is a case-insensitive match with the corrected text; when the sentence is
     * correct, the correction and explanation are stored as null.
     */
    internal fun updateUserMessageWithGrammar(
        messageText: String,
        grammarResult: DeepSeekService.GrammarResult
    ) {
        // 更新 messages 列表中的用戶訊息
        val updatedMessages = _messages.value.toMutableList()
        val userMessageIndex = updatedMessages.indexOfLast {
            it.text == messageText && it.isUser
        }

        if (userMessageIndex != -1) {
            val userMessage = updatedMessages[userMessageIndex]
            val isCorrect = messageText.equals(grammarResult.corrected, ignoreCase = true)

            updatedMessages[userMessageIndex] = userMessage.copy(
                grammarCorrect = isCorrect,
                correctedText = if (!isCorrect) grammarResult.corrected else null,
                grammarExplanation = if (!isCorrect) grammarResult.explanation_zh else null
            )

            _messages.value = updatedMessages
        }

        // 更新對話紀錄中的對應訊息
        val session = _currentSession.value ?: return
        val updatedConversationMessages = session.conversationMessages.map { msg ->
            if (msg.text == messageText && msg.isUser && msg.grammarCorrect == null) {
                val isCorrect = messageText.equals(grammarResult.corrected, ignoreCase = true)
                msg.copy(
                    grammarCorrect = isCorrect,
                    correctedText = if (!isCorrect) grammarResult.corrected else null,
                    grammarExplanation = if (!isCorrect) grammarResult.explanation_zh else null
                )
            } else {
                msg
            }
        }

        _currentSession.value = session.copy(conversationMessages = updatedConversationMessages)
    }

    /**
     * Sets the speaking flag and plays through voiceService; on that path, only the onComplete
     * callback clears the flag. chinaVoiceService is tried only if voiceService.speak throws, and
     * that path clears the flag in finally.
     */
    internal fun speakMessage(text: String) {
        viewModelScope.launch {
            _isAiSpeaking.value = true

            try {
                // 首先嘗試使用標準語音服務
                voiceService.speak(
                    text = text,
                    onStart = {
                        Log.d("ChatViewModel", "TTS 開始")
                    },
                    onComplete = {
                        Log.d("ChatViewModel", "TTS 完成")
                        _isAiSpeaking.value = false
                    }
                )
            } catch (e: Exception) {
                Log.w("ChatViewModel", "標準語音服務失敗，嘗試大陸語音服務", e)

                // 如果標準語音服務失敗，嘗試大陸語音服務
                try {
                    val success = chinaVoiceService.speak(text)
                    Log.d("ChatViewModel", "大陸語音服務結果: $success")
                } catch (e2: Exception) {
                    Log.e("ChatViewModel", "大陸語音服務也失敗", e2)
                } finally {
                    _isAiSpeaking.value = false
                }
            }
        }
    }

    /**
     * Turns a 0–1 confidence into a percentage clamped to 0–100 plus a label, using strict
     * greater-than thresholds. For example, 0.85 gives 85 and "良好 (Good)", 1.2 is clamped to 100,
     * and null gives "N/A" with 0.
     */
    fun getConfidenceScore(confidence: Float?): Pair<String, Float> {
        if (confidence == null) return "N/A" to 0f
        val conf = (confidence * 100f).coerceIn(0f, 100f)
        val label = when {
            conf > 90f -> "非常清晰 (Excellent)"
            conf > 80f -> "良好 (Good)"
            conf > 60f -> "尚可 (Okay)"
            else -> "請再試一次"
        }
        return label to conf
    }

    /**
     * Uses the same 90/80/60 strict thresholds on a 0–100 scale as getConfidenceScore, so the
     * percentage returned there maps to a color in the same band as its label.
     */
    fun getScoreColor(percentage: Float): Color {
        return when {
            percentage > 90f -> Color(0xFF10b981)
            percentage > 80f -> Color(0xFF3b82f6)
            percentage > 60f -> Color(0xFFf59e0b)
            else -> Color(0xFFef4444)
        }
    }

    /**
     * Releases both voice services when the ViewModel is destroyed. The collector jobs and other
     * launched coroutines end with viewModelScope, which is cancelled at this point.
     */
    override fun onCleared() {
        super.onCleared()
        voiceService.cleanup()
        chinaVoiceService.cleanup()
    }
}
