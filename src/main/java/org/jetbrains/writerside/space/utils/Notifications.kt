package org.jetbrains.writerside.space.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.writerside.ErrorsParser

/**
 * Posts the message to a Slack channel with chat.postMessage.
 */
fun sendSlackNotification(channel: String, message: String) {
    val body = buildJsonObject {
        put("channel", channel)
        put("text", message)
    }
    val request = Request.Builder()
        .url("${EnvironmentParameters.SLACK_API_URL.trimEnd('/')}/chat.postMessage")
        .header("Authorization", "Bearer ${EnvironmentParameters.SLACK_TOKEN}")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    val answer = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    // Slack answers 200 even when it refuses the message, so its "ok" field tells.
    check(Json.parseToJsonElement(answer).jsonObject["ok"]?.jsonPrimitive?.boolean == true) {
        "Slack refused the message to $channel: $answer"
    }
}

/**
 * Reads the builder's report of the instance, adds its text to messageBuffer and returns that text
 * when checks failed, else "".
 */
fun testDocumentation(instanceId: String, messageBuffer: StringBuffer): String {
    val parser = ErrorsParser("${EnvironmentParameters.JB_SPACE_FILE_SHARE_PATH}/$instanceId/report.json")
    val report = parser.report(instanceId) + "\n"
    messageBuffer.append(report)
    return if (parser.testsErrorsCount() > 0) report else ""
}
