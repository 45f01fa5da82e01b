package org.jetbrains.writerside.space.utils

/**
 * Picks the chat emoji shortcode that stands before a product's staging link.
 */
object EmojiPicker {
    private val emojis = mapOf(
        "ij" to ":intellij-idea:",
        "kt" to ":kotlin:",
        "py" to ":python:",
        "go" to ":golang:",
        "hi" to ":books:",
    )

    fun getEmoji(productName: String): String = emojis[productName.lowercase()] ?: ":page_facing_up:"
}
