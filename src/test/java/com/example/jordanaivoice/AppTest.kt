/*
 * Drives the app end to end under Robolectric, from launching MainActivity to the end-of-chat
 * report, against DeepSeekStub and LoginStub running as local HTTP servers. Every test goes
 * through start(); startChat() adds a saved login, a level choice and the wait for that level's
 * welcome, and say() feeds one recognition result. The servers, their base-URL properties,
 * SharedPreferences and the lifecycle factory outlive a single test, so setUp resets the last two
 * before each launch.
 */
package com.example.jordanaivoice

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.jordanaivoice.config.DifficultyLevel
import com.example.jordanaivoice.viewmodel.ChatViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

// The jobs, each from the app's start: MainActivity, with the stand-ins of stubs/ running. Robolectric's
// SpeechRecognizer and TextToSpeech shadows stand in for the device: results are fed through the
// recognizer's listener, engines are initialised through their listeners, spoken text is read back.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AppTest {
    /**
     * An empty rule launches nothing itself: ActivityScenario starts the activity in start(), and
     * the rule only finds nodes and waits on them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("login_prefs", Context.MODE_PRIVATE)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var englishVoice: TextToSpeech

    @Before
    fun setUp() {
        StandIns.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric keeps SharedPreferences from one test to the next, and lifecycle's factory keeps the
        // first test's Application in a static field.
        prefs.edit().clear().commit()
        // This relies on the private field name _instance in lifecycle's AndroidViewModelFactory;
        // if it is named otherwise, getDeclaredField throws NoSuchFieldException and every test
        // fails in setUp.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        scenario.close()
    }

    // Starts the app and passes WelcomeScreen; the English engine is the one the view model made.
    private fun start(): ChatViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Read right after launch, while the view model's engine is still the newest TextToSpeech;
        // the Taiwanese test later uses the same call to pick up a second engine.
        englishVoice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow only records the init listener, so the test reports a ready engine by hand; a
        // later test calls the same listener with ERROR.
        shadowOf(englishVoice).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("開始練習").performClick()
        lateinit var viewModel: ChatViewModel
        // The activity's ViewModelProvider returns the ChatViewModel already stored for it, the
        // one the screens use, so tests can call toggleTranslation and read its state directly.
        scenario.onActivity { viewModel = ViewModelProvider(it)[ChatViewModel::class.java] }
        return viewModel
    }

    /**
     * This writes a remembered auto-login whose login_time lies ageDays back: 8 gives 8 ×
     * 86,400,000 = 691,200,000 ms, kept in Long by 24L. Six days starts logged in and eight shows
     * the login form, per the tests below.
     */
    private fun savedLogin(ageDays: Int) {
        prefs.edit().putString("username", "student").putBoolean("remember_username", true)
            .putString("user_token", "token").putBoolean("auto_login", true)
            .putLong("login_time", System.currentTimeMillis() - ageDays * 24L * 3600 * 1000).commit()
    }

    private fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // This polls for up to 15 s, since text from the servers arrives after an HTTP round trip;
        // when several nodes match, the first in tree order is returned.
        compose.waitUntil(15000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring))[0]
    }

    /**
     * A one-day-old login makes start() land on setup.
     */
    private fun startChat(level: DifficultyLevel = DifficultyLevel.LEVEL_3): ChatViewModel {
        savedLogin(ageDays = 1)
        val viewModel = start()
        compose.onNodeWithText(level.label).performClick()
        compose.onNodeWithText("開始對話").performClick()
        waitFor(level.welcomeMessage)
        return viewModel
    }

    private fun say(text: String, confidence: Float) {
        // The click starts listening, which makes the recognizer that getLatestSpeechRecognizer
        // returns; it is fed one hypothesis with its confidence, shown as a percentage (0.95 gives
        // 95%).
        compose.onNodeWithText("🎤 說話").performClick()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(confidence))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    @Test
    fun startShowsWelcomeThenLogin() {
        start()
        waitFor("記住密碼")
        compose.onNodeWithText("帳號").assertExists()
    }

    private fun login(username: String, password: String) {
        // Fields are found by their editable role plus label text, and each is cleared first since
        // the username may be prefilled.
        compose.onNode(hasSetTextAction() and hasText("帳號")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("帳號")).performTextInput(username)
        compose.onNode(hasSetTextAction() and hasText("密碼")).performTextClearance()
        // An empty password is left empty, which LoginStub answers with code 401.
        if (password.isNotEmpty()) compose.onNode(hasSetTextAction() and hasText("密碼")).performTextInput(password)
        compose.onNodeWithText("登入").performClick()
    }

    @Test
    fun loginAnswersEachCodeAndReachesSetup() {
        start()
        login("student", "wrong")
        waitFor("密碼錯誤")
        login("student", "")
        waitFor("參數資料錯誤")
        // This switches on the first toggleable node before the good login; the assertions below
        // show the username and auto_login were then saved.
        compose.onAllNodes(isToggleable())[0].performClick()
        login("student", "dino2024")
        waitFor("選擇難度")
        assertEquals("student", prefs.getString("username", null))
        assertTrue(prefs.getBoolean("auto_login", false))
    }

    @Test
    fun savedLoginYoungerThanSevenDaysStartsLoggedIn() {
        savedLogin(ageDays = 6)
        start()
        waitFor("選擇難度")
    }

    @Test
    fun savedLoginEightDaysOldShowsLoginWithRememberedUsername() {
        savedLogin(ageDays = 8)
        start()
        waitFor("記住密碼")
        compose.onNode(hasSetTextAction() and hasText("student")).assertExists()
    }

    @Test
    fun logoutFromSetupReturnsToLoginAndReachesTheServer() {
        start()
        login("student", "dino2024")
        waitFor("選擇難度")
        // Logged in without remembering the username: the token is kept.
        val token = prefs.getString("user_token", "")!!
        assertTrue(token.isNotEmpty())
        compose.onNodeWithText("登出").performClick()
        waitFor("記住密碼")
        // The stand-in spends a token at logout, so a second logout with it is refused.
        val connection = URL(System.getProperty("login.base.url") + "/logout").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("{\"username\":\"student\",\"token\":\"$token\"}".toByteArray()) }
        assertTrue(connection.inputStream.bufferedReader().readText().contains("\"401\""))
    }

    @Test
    fun startingALevelShowsAndSpeaksItsWelcome() {
        startChat(DifficultyLevel.LEVEL_1)
        compose.waitUntil(5000) { shadowOf(englishVoice).lastSpokenText == DifficultyLevel.LEVEL_1.welcomeMessage }
    }

    @Test
    fun spokenSentenceGetsGrammarMarkAndSpokenReply() {
        val viewModel = startChat()
        say("i like apples", 0.95f)
        waitFor("i like apples")
        waitFor("非常清晰 (Excellent) 95%")
        val reply = "You said \"i like apples\". That's interesting! Can you tell me more about it?"
        waitFor(reply)
        waitFor("⚠️ 修正：I like apples.")
        compose.waitUntil(5000) { shadowOf(englishVoice).lastSpokenText == reply }
        assertTrue(viewModel.grammarAnalysis.value!!.contains("修正：I like apples."))
        // A reply that says sorry or error is still the teacher's reply.
        say("Sorry for my error.", 0.9f)
        // DeepSeekStub drops the final full stop from the quoted sentence, hence the substring
        // match.
        waitFor("You said \"Sorry for my error\"", substring = true)
    }

    @Test
    fun noMatchWhileListeningShowsFriendlyMessage() {
        startChat()
        compose.onNodeWithText("🎤 說話").performClick()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        waitFor("I didn't hear anything. Please try speaking again.")
    }

    @Test
    fun apiFailureGivesFallbackReplyAndStillRecordsTheUtterance() {
        val viewModel = startChat()
        val baseUrl = System.getProperty("deepseek.base.url")
        // Port 1 on loopback is expected to refuse the connection; the finally restores the URL
        // because StandIns.start() will not set it again while the property exists.
        System.setProperty("deepseek.base.url", "http://127.0.0.1:1")
        try {
            say("Hello teacher.", 0.9f)
            waitFor("I'm having connection issues. Please check your internet and try again.")
        } finally {
            System.setProperty("deepseek.base.url", baseUrl)
        }
        // single() also checks that exactly one record exists, so a failed reply neither loses nor
        // doubles the utterance.
        assertEquals("Hello teacher.", viewModel.currentSession.value!!.userSpeechRecords.single().text)
    }

    @Test
    fun translationSwitchTranslatesEveryMessageAndHidesThem() {
        val viewModel = startChat()
        say("I like apples.", 0.9f)
        waitFor("That's interesting", substring = true)
        // DeepSeekStub's translation is the prefix plus the original text, so switching on must
        // also translate earlier messages, the welcome included.
        viewModel.toggleTranslation()
        waitFor("（中文翻譯）I like apples.")
        waitFor("（中文翻譯）" + DifficultyLevel.LEVEL_3.welcomeMessage)
        say("It is sunny.", 0.9f)
        waitFor("（中文翻譯）You said \"It is sunny\"", substring = true)
        viewModel.toggleTranslation()
        compose.waitUntil(5000) { viewModel.messages.value.all { it.translation == null } }
        compose.onAllNodes(hasText("（中文翻譯）", substring = true)).assertCountEquals(0)
        // Cached and fresh translations together: none is lost.
        say("We play chess.", 0.9f)
        waitFor("You said \"We play chess\"", substring = true)
        viewModel.toggleTranslation()
        // waitForIdle runs pending UI work before each check; the condition covers the welcome,
        // both earlier pairs and the new one.
        compose.waitUntil(5000) { compose.waitForIdle(); viewModel.messages.value.all { it.translation != null } }
    }

    @Test
    fun tappingMessagesSpeaksThemAndTranslationsInTaiwaneseMandarin() {
        val viewModel = startChat()
        val taiwaneseVoice = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The newest engine must now be a second one, made after the chat opened.
        assertNotEquals(englishVoice, taiwaneseVoice)
        shadowOf(taiwaneseVoice).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForIdle()
        // This clears the welcome spoken when the chat opened, so only the tap below can satisfy
        // the wait.
        shadowOf(englishVoice).clearLastSpokenText()
        compose.onNodeWithText(DifficultyLevel.LEVEL_3.welcomeMessage).performClick()
        compose.waitUntil(5000) { shadowOf(englishVoice).lastSpokenText == DifficultyLevel.LEVEL_3.welcomeMessage }
        viewModel.toggleTranslation()
        // The first translated node in tree order is the welcome's, matching the text expected
        // next.
        waitFor("（中文翻譯）", substring = true).performClick()
        compose.waitUntil(5000) { shadowOf(taiwaneseVoice).lastSpokenText == "（中文翻譯）" + DifficultyLevel.LEVEL_3.welcomeMessage }
        assertEquals(Locale.TAIWAN, shadowOf(taiwaneseVoice).currentLanguage)
        // When the English engine fails, ChinaVoiceService speaks instead.
        shadowOf(englishVoice).onInitListener.onInit(TextToSpeech.ERROR)
        compose.onNodeWithText(DifficultyLevel.LEVEL_3.welcomeMessage).performClick()
        compose.waitUntil(5000) { shadowOf(taiwaneseVoice).lastSpokenText == DifficultyLevel.LEVEL_3.welcomeMessage }
    }

    @Test
    fun finishShowsReportThenRestartOrBackToSetup() {
        startChat()
        say("I like apples.", 0.9f)
        waitFor("That's interesting", substring = true)
        compose.onNodeWithText("結束對話").performClick()
        // A chat under a minute shows 0 minutes; the seconds vary, hence the substring.
        waitFor("對話時間：0分", substring = true)
        waitFor("總體評分：90分")
        waitFor("文法正確率：100% (1/1)")
        waitFor("你：I like apples.")
        compose.onNodeWithText("重新開始").performClick()
        waitFor("🎤 說話")
        // Restart empties the conversation while staying on the chat screen.
        compose.onAllNodes(hasText("I like apples.")).assertCountEquals(0)
        // Finishing right after a restart still opens the report, from which the back button leads
        // to level choice.
        compose.onNodeWithText("結束對話").performClick()
        compose.onNodeWithText("返回設定").performClick()
        waitFor("選擇難度")
    }
}
