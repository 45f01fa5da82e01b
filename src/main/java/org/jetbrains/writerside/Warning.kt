/*
 * A serializable warning record that implements Problem, with an optional location.
 */
package org.jetbrains.writerside

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input that has no location, which then stays null.
 */
@Serializable
data class Warning(
    val id: String,
    val problemId: String,
    override val name: String,
    override val description: String,
    val location: String? = null,
) : Problem
