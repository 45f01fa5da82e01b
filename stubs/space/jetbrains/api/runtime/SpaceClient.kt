// Stand-in for the Space SDK's client (no registry here serves the SDK): the members that this
// project calls, speaking HTTP to a Space server as ../shared/space-protocol.md fixes it.
package space.jetbrains.api.runtime

import java.io.Closeable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SpaceAppInstance(val clientId: String, val clientSecret: String, val spaceServerUrl: String)

sealed class SpaceAuth {
    class ClientCredentials(val scope: String = "**") : SpaceAuth()
}

/** The HTTP client that SpaceClient calls through; a non-2xx answer throws. */
class SpaceHttpClient : Closeable {
    private val client = OkHttpClient()

    fun execute(request: Request): String = client.newCall(request).execute().use { response ->
        val text = response.body!!.string()
        check(response.isSuccessful) { "Space answered HTTP ${response.code} to ${request.method} ${request.url}: $text" }
        text
    }

    override fun close() {
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}

fun ktorClientForSpace() = SpaceHttpClient()

class SpaceClient(
    private val httpClient: SpaceHttpClient,
    private val appInstance: SpaceAppInstance,
    private val auth: SpaceAuth.ClientCredentials,
) {
    private var accessToken: String? = null
    private val baseUrl get() = appInstance.spaceServerUrl.trimEnd('/')

    /** Calls the API with a client-credentials token; a body makes it a POST. */
    fun call(path: String, query: Map<String, String> = emptyMap(), body: JsonElement? = null): String {
        val url = "$baseUrl$path".toHttpUrl().newBuilder()
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }.build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${token()}")
        body?.let { request.post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType())) }
        return httpClient.execute(request.build())
    }

    private fun token(): String = accessToken ?: httpClient.execute(
        Request.Builder().url("$baseUrl/oauth/token")
            .header("Authorization", Credentials.basic(appInstance.clientId, appInstance.clientSecret))
            .post(FormBody.Builder().add("grant_type", "client_credentials").add("scope", auth.scope).build())
            .build()
    ).let { Json.parseToJsonElement(it).jsonObject["access_token"]!!.jsonPrimitive.content }.also { accessToken = it }
}
