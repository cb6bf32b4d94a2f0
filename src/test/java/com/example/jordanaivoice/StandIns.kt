/*
 * Launches DeepSeekStub and LoginStub as child Java processes on free loopback ports and publishes
 * their URLs as system properties.
 */
package com.example.jordanaivoice

import java.io.File
import java.net.ServerSocket
import java.net.Socket

// Starts the stand-ins of stubs/ once per test JVM and points the app's base URLs at them.
object StandIns {
    fun start() {
        // A set property means the servers already run in this JVM, so repeated calls from setUp
        // return at once.
        if (System.getProperty("deepseek.base.url") != null) return
        System.setProperty("deepseek.base.url", "http://127.0.0.1:${run("DeepSeekStub")}")
        System.setProperty("login.base.url", "http://127.0.0.1:${run("LoginStub")}")
    }

    private fun run(stub: String): Int {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/$stub.java", port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/$stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // This polls up to 300 × 100 ms, about 30 s, until a connection succeeds.
        repeat(300) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("$stub did not start")
    }
}
