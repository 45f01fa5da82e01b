/*
 * Serializable failed-check record decoded from the JSON report and exposed as a Problem.
 */
package org.jetbrains.writerside

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val id: String,
    val problemId: String,
    override val name: String,
    override val description: String,
    val location: String? = null
) : Problem
