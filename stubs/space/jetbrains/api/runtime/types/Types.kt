// Stand-in for the Space SDK's types that this project uses, decoded from the JSON of
// ../shared/space-protocol.md.
package space.jetbrains.api.runtime.types

import kotlinx.serialization.Serializable

sealed class ProjectIdentifier(val form: String) {
    class Key(key: String) : ProjectIdentifier("key:$key")
}

sealed class ReviewIdentifier(val form: String) {
    class Number(number: Int) : ReviewIdentifier("number:$number")
    class Id(id: String) : ReviewIdentifier("id:$id")
}

sealed class ChannelIdentifier(val form: String) {
    class Review(review: ReviewIdentifier) : ChannelIdentifier("review:${review.form}")
}

enum class MessagesSorting { FromOldestToNewest, FromNewestToOldest }

enum class CodeReviewState { Opened, Closed, Deleted }

abstract class CodeReviewRecord

/**
 * Holds only createdAt and state, unlike the SDK's merge request record, which carries many more
 * fields.
 */
@Serializable
class MergeRequestRecord(val createdAt: Long? = null, val state: CodeReviewState? = null) : CodeReviewRecord()

@Serializable
class CPrincipal(val name: String)

@Serializable
class ChannelItemRecord(val author: CPrincipal, val text: String)

@Serializable
class GetMessagesResponse(val messages: List<ChannelItemRecord>)

sealed class ChatMessage {
    class Text(val text: String) : ChatMessage()
}
