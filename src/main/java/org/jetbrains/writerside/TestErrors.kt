/*
 * Holds a serializable test-run summary with error, warning, passed and total counts, keyed lists
 * of warnings, errors and passes, and an optional per-instance list whose presence marks a
 * multi-instance result.
 */
package org.jetbrains.writerside

import kotlinx.serialization.Serializable

@Serializable
public data class TestErrors(
    public val testsErrorsCount: Int,
    public val testsTotal: Int,
    public val testsWarningsCount: Int,
    public val testsPassedCount: Int,
    public val testsWarnings: Map<String, List<Warning>> = emptyMap(),
    public val testsErrors: Map<String, List<Error>> = emptyMap(),
    public val idsAndTitles: Map<String, String> = emptyMap(),
    public val testsPassed: Map<String, List<Error>> = emptyMap(),
    public val instances: List<InstanceData>? = null,
) {
    /**
     * True whenever instances is non-null, even for an empty list.
     */
    public val isMultiInstance: Boolean
        get() = instances != null
}
