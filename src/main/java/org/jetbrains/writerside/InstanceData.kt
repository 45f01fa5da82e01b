/*
 * Serializable record of one instance's test counts with keyed warning, error and passed lists.
 */
package org.jetbrains.writerside

import kotlinx.serialization.Serializable

/**
 * Three maps default to empty when absent from the input; testsWarnings has no default, so it is
 * required.
 */
@Serializable
data class InstanceData(
    val instanceId: String,
    val testsErrorsCount: Int,
    val testsTotal: Int,
    val testsWarningsCount: Int,
    val testsPassedCount: Int,
    val testsWarnings: Map<String, List<Warning>>,
    val testsErrors: Map<String, List<Error>> = emptyMap(),
    val idsAndTitles: Map<String, String> = emptyMap(),
    val testsPassed: Map<String, List<Error>> = emptyMap(),
)
