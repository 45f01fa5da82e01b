/*
 * Posts one chat message to a Space code review listing links to staging sites, unless an earlier
 * matching message from the publisher is already on that review. The send path first reads the
 * review's messages through getReviewMessages, then, if none match, builds the link list and posts
 * it with sendSpaceMessage. Each Space call opens its own HTTP client with client-credentials auth
 * and closes it once the request ends.
 */
package org.jetbrains.writerside.space

import okhttp3.internal.concurrent.TaskRunner
import org.jetbrains.writerside.space.utils.EmojiPicker
import org.jetbrains.writerside.space.utils.EnvironmentParameters
import org.jetbrains.writerside.space.utils.spaceAppInstance
import space.jetbrains.api.runtime.SpaceAuth
import space.jetbrains.api.runtime.SpaceClient
import space.jetbrains.api.runtime.ktorClientForSpace
import space.jetbrains.api.runtime.resources.chats
import space.jetbrains.api.runtime.types.ChannelIdentifier
import space.jetbrains.api.runtime.types.ChannelItemRecord
import space.jetbrains.api.runtime.types.ChatMessage
import space.jetbrains.api.runtime.types.MessagesSorting
import space.jetbrains.api.runtime.types.ReviewIdentifier

suspend fun sendSpaceMessageIfStagingDoesNotExist(instances: Array<String>, siteUrl: String) {
    // The guard runs before any message is built, so nothing is posted when a matching message is
    // found.
    if (checkSpaceMessageExists(EnvironmentParameters.REVIEW_ID)) {
        TaskRunner.logger.info("Staging exists, message already published and will not be sent again")
        return
    }

    val message = StringBuilder(":space-build: Stagings: ")
    for (instance in instances) {
        // Each instance needs a "/" or this indexing throws; for "x/guide" the product is "guide"
        // and the link goes to siteUrl/<review number>/guide/.
        val productName = instance.split("/")[1]
        val productEmoji = EmojiPicker.getEmoji(productName)
        message.append("[$productEmoji ${productName.uppercase()}]($siteUrl/${EnvironmentParameters.DERIVED_REVIEW_NUMBER}/${productName}/) ")
    }
    sendSpaceMessage(EnvironmentParameters.REVIEW_ID, message.toString())
}

suspend fun checkSpaceMessageExists(reviewId: String): Boolean {
    return getReviewMessages(reviewId).any() {
        // Both the author name and the text prefix must match, and the prefix contains zero-width
        // spaces around space-build.
        it.author.name == "Writerside Publisher" && it.text.startsWith(":\u200Bspace-build\u200B: Stagings: ")
    }
}

suspend fun getReviewMessages(reviewId: String): List<ChannelItemRecord> {
    // use closes the client after the request returns.
    return ktorClientForSpace().use { client ->
        val spaceClient = SpaceClient(client, spaceAppInstance, SpaceAuth.ClientCredentials())
        // Only the 50 oldest messages are read, so a match after them is not seen.
        spaceClient.chats.messages.getChannelMessages(ChannelIdentifier.Review(ReviewIdentifier.Id(reviewId)), MessagesSorting.FromOldestToNewest, limit = 50) {
            messages {
                author { name() }
                text()
            }
        }
    }.messages
}

suspend fun sendSpaceMessage(reviewId: String, message: String) {
    ktorClientForSpace().use { client ->
        val spaceClient = SpaceClient(client, spaceAppInstance, SpaceAuth.ClientCredentials())
        spaceClient.chats.messages.sendMessage(
                ChannelIdentifier.Review(ReviewIdentifier.Id(reviewId)),
                ChatMessage.Text(message)
        )
    }
}
