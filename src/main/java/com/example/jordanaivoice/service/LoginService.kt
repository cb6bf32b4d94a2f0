package com.example.jordanaivoice.service

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.HttpURLConnection
import java.net.URL

// 登入服務：登入與登出 API
class LoginService(context: Context) {

    @Serializable
    data class LoginData(val token: String = "")

    @Serializable
    data class LoginResponse(val code: String, val msg: String? = null, val data: LoginData? = null)

    // The login server's address is a setting; by default it is the stand-in of stubs/ on this machine.
    private val baseUrl: String
        get() = System.getProperty("login.base.url", "http://localhost:8082")

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun login(username: String, password: String): LoginResponse? =
        post("login", mapOf("username" to username, "password" to password))

    suspend fun logout(username: String, token: String): LoginResponse? =
        post("logout", mapOf("username" to username, "token" to token))

    // Returns the server's answer, or null when none came.
    private suspend fun post(path: String, fields: Map<String, String>): LoginResponse? = withContext(Dispatchers.IO) {
        try {
            val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            val answer = connection.inputStream.bufferedReader().use { it.readText() }
            json.decodeFromString<LoginResponse>(answer)
        } catch (e: Exception) {
            Log.e("LoginService", "$path 失敗", e)
            null
        }
    }
}
