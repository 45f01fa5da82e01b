// Stand-in for the Space SDK's resources that this project calls: code reviews and chat messages,
// as ../shared/space-protocol.md sections 2 to 4 fix them.
package space.jetbrains.api.runtime.resources

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import space.jetbrains.api.runtime.SpaceClient
import space.jetbrains.api.runtime.selection
import space.jetbrains.api.runtime.types.ChannelIdentifier
import space.jetbrains.api.runtime.types.ChannelItemRecord
import space.jetbrains.api.runtime.types.ChatMessage
import space.jetbrains.api.runtime.types.CodeReviewRecord
import space.jetbrains.api.runtime.types.GetMessagesResponse
import space.jetbrains.api.runtime.types.MergeRequestRecord
import space.jetbrains.api.runtime.types.MessagesSorting
import space.jetbrains.api.runtime.types.ProjectIdentifier
import space.jetbrains.api.runtime.types.ReviewIdentifier
import space.jetbrains.api.runtime.types.partials.CodeReviewRecordPartial
import space.jetbrains.api.runtime.types.partials.GetMessagesResponsePartial

private val json = Json { ignoreUnknownKeys = true }

class Projects(client: SpaceClient) {
    val codeReviews = CodeReviews(client)
}

class CodeReviews(private val client: SpaceClient) {
    /**
     * Always decodes a MergeRequestRecord, whatever kind of review the server returns, unlike the
     * SDK, which can also give a commit-set review record. The call here also blocks its thread,
     * while the SDK's suspends.
     */
    suspend fun getCodeReview(
        project: ProjectIdentifier,
        reviewId: ReviewIdentifier,
        buildPartial: CodeReviewRecordPartial.() -> Unit,
    ): CodeReviewRecord = json.decodeFromString<MergeRequestRecord>(
        client.call(
            "/api/http/projects/${project.form}/code-reviews/${reviewId.form}",
            mapOf("\$fields" to selection(::CodeReviewRecordPartial, buildPartial).toString())
        )
    )
}

class Chats(client: SpaceClient) {
    val messages = ChatMessages(client)
}

class ChatMessages(private val client: SpaceClient) {
    suspend fun getChannelMessages(
        channel: ChannelIdentifier,
        sorting: MessagesSorting,
        limit: Int,
        buildPartial: GetMessagesResponsePartial.() -> Unit,
    ): GetMessagesResponse = json.decodeFromString(
        client.call(
            "/api/http/chats/messages",
            mapOf(
                "channel" to channel.form,
                "sorting" to sorting.name,
                "batchSize" to limit.toString(),
                "\$fields" to selection(::GetMessagesResponsePartial, buildPartial).toString(),
            )
        )
    )

    suspend fun sendMessage(channel: ChannelIdentifier, content: ChatMessage.Text): ChannelItemRecord {
        val body = buildJsonObject {
            put("channel", channel.form)
            putJsonObject("content") {
                put("className", "ChatMessage.Text")
                put("text", content.text)
            }
        }
        return json.decodeFromString(client.call("/api/http/chats/messages/send-message", body = body))
    }
}

val SpaceClient.projects get() = Projects(this)

val SpaceClient.chats get() = Chats(this)
