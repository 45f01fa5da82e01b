package org.jetbrains.writerside.space

import java.io.File
import java.net.ServerSocket
import org.jetbrains.writerside.jvmProcess

/** The Space and Slack server stand-in, started in a child JVM on a free port with a seed made here. */
class ServerStandIn(dir: File) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    private val seed = File(dir, "seed.json").apply {
        writeText(
            """{"app": {"clientId": "app-id", "clientSecret": "app-secret", "name": "Writerside Publisher"},
                "slackToken": "slack-token",
                "reviews": [{"project": "DOCS", "number": 42, "createdAt": 1700000000000, "state": "Closed"}]}"""
        )
    }
    private val process = jvmProcess("standin.SpaceServerKt", "$port", seed.path).start()
    private val output = process.inputStream.bufferedReader().also { check(it.readLine().contains("listening")) }
    private val lines = mutableListOf<String>()

    /** The environment of a job in review 42 (id "r42") that talks to this server. */
    val env = mapOf(
        "JB_SPACE_API_URL" to "http://127.0.0.1:$port",
        "SLACK_API_URL" to "http://127.0.0.1:$port/slack",
        "JB_SPACE_CLIENT_ID" to "app-id",
        "JB_SPACE_CLIENT_SECRET" to "app-secret",
        "SLACK_TOKEN" to "slack-token",
        "JB_SPACE_PROJECT_KEY" to "DOCS",
        "REVIEW_ID" to "r42",
        "REVIEW_NUMBER" to "42",
    )

    /** The stored messages that the server printed for the channel, such as "review:id:r42". */
    fun messages(channel: String): List<String> {
        // The server prints a message before it answers, so what the jobs sent is in the pipe.
        while (output.ready()) lines += output.readLine()
        return lines.filter { it.startsWith("$channel ") }
    }

    override fun close() = process.destroy()
}
