/*
 * Loads a JSON build-check report once, on first use, and renders it as ANSI-colored console text.
 * report chooses single-instance or group rendering. Both print a totals line per report or
 * instance, then pass nonzero error and warning sets through handleProblems. handleProblems prints
 * each problem id header and formats descriptions either as measurements with a file or as grouped
 * file:line:column locations. Every rendering is logged and also returned.
 */
package org.jetbrains.writerside

import java.io.File
import kotlinx.serialization.json.Json
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

class ErrorsParser(private val reportFile: String) {

    private val logger: Logger = LogManager.getLogger("BuildTimeChecksReporter")
    /**
     * Parsed on first access, so an unreadable or malformed file only fails once report or
     * testsErrorsCount is first called.
     */
    private val testErrors by lazy {
        parseReport()
    }

    /**
     * Reads the top-level count, not the per-instance counts of a group report.
     */
    fun testsErrorsCount(): Int {
        return testErrors.testsErrorsCount
    }

    fun report(instance: String, isGroupMode: Boolean = false): String {
        // Group mode needs a non-null instances list in the report; this is checked before
        // anything is rendered.
        if (isGroupMode && testErrors.instances == null) {
            throw IllegalArgumentException("Group mode (-g) specified but the report is not a multi-instance report")
        }

        return if (isGroupMode) {
            reportMultiInstance(instance)
        } else {
            reportSingleInstance(instance)
        }
    }

    private fun reportSingleInstance(instance: String): String {
        val testsTotal = testErrors.testsTotal
        val testsErrorsCount = testErrors.testsErrorsCount
        val testsWarningsCount = testErrors.testsWarningsCount

        val stringBuilder = StringBuilder("Build-time problems in \"$instance\" instance\n").apply {
            append("Total checks: $testsTotal, failed: $testsErrorsCount, warnings: $testsWarningsCount")
            // Sections depend on the count fields, not on the maps, so a zero count hides any
            // entries the map holds.
            if (testsErrorsCount != 0) {
                append(handleFailures(testErrors.testsErrors))
            }
            if (testsWarningsCount != 0) {
                append(handleWarnings(testErrors.testsWarnings))
            }
        }

        logger.info(stringBuilder)
        return stringBuilder.toString()
    }

    private fun reportMultiInstance(groupId: String): String {
        val instances = testErrors.instances ?: throw IllegalStateException("No instances found in multi-instance report")

        val stringBuilder = StringBuilder("Build-time problems for group \"$groupId\"")

        // Each instance block starts on a new line under the group heading, with its own totals
        // and sections.
        instances.forEach { instance ->
            stringBuilder.append("\nInstance: ${instance.instanceId}\n")
            stringBuilder.append("Total checks: ${instance.testsTotal}, failed: ${instance.testsErrorsCount}, warnings: ${instance.testsWarningsCount}")

            if (instance.testsErrorsCount != 0) {
                stringBuilder.append(handleFailures(instance.testsErrors))
            }
            if (instance.testsWarningsCount != 0) {
                stringBuilder.append(handleWarnings(instance.testsWarnings))
            }
        }

        logger.info(stringBuilder)
        return stringBuilder.toString()
    }

    private fun handleFailures(testsErrors: Map<String, List<Error>>): String {
        // ANSI red for errors and yellow for warnings; resetColor restores the default after the
        // tag.
        return handleProblems("ERRORS:", testsErrors, "\u001B[31m")
    }

    private fun handleWarnings(testsWarnings: Map<String, List<Warning>>): String {
        return handleProblems("WARNINGS:", testsWarnings, "\u001B[33m")
    }

    private fun handleProblems(
        tag: String,
        testsProblems: Map<String, List<Problem>>,
        color: String,
    ): String {
        val builder = StringBuilder()
        val resetColor = "\u001B[0m"

        // Records ids that already have a header, so the header is printed before the first
        // problem of an id only; an id with an empty list gets no header.
        val printedIds = mutableSetOf<String>()

        builder.append("\n$color$tag$resetColor")
        testsProblems.forEach { (problemId, problems) ->
            appendProblems(builder, problemId, problems, printedIds)
        }
        return builder.toString()
    }

    private fun appendProblems(
        builder: StringBuilder,
        problemId: String,
        problems: List<Problem>,
        printedIds: MutableSet<String>,
    ) {
        problems.forEachIndexed { index, problem ->
            val name = problem.name
            // Collapses doubled quotes, so ""x"" becomes "x".
            val description = problem.description.replace("\"\"", "\"")

            if (!printedIds.contains(problemId)) {
                builder.append("\n$problemId: $name\n")
                printedIds.add(problemId)
            }

            when {
                // Measurements followed by " in <file>"
                description.contains(" in ") && description.matches(Regex(".*\\sin\\s+[^\\s]+\\.[a-zA-Z0-9]+$")) -> {
                    // Splits at the first " in ", so that example becomes "width: 800, height: 600
                    // in: img/a.png".
                    val parts = description.split(" in ", limit = 2)
                    if (parts.size == 2) {
                        val dimensions = parts[0].replace(";", ",").replace("height: height:", "height:")
                        val location = parts[1]
                        builder.append("\t$dimensions in: $location")
                    } else {
                        builder.append("\t$description")
                    }
                }
                // Normal <file>:<line>:<column> format
                else -> {
                    // An empty map means no target was found, so the raw description is printed.
                    val locations = extractLocations(description)
                    if (locations.isEmpty()) {
                        builder.append("\t$description")
                    } else {
                        locations.forEach { (target, locs) ->
                            // An empty quoted target is shown as plain "in"
                            val targetFormatted = if (target == "\"\" in") "in" else target
                            builder.append("\t$targetFormatted: ${locs.joinToString(", ")}")
                        }
                    }
                }
            }

            // No newline after the last problem; the next header supplies its own leading newline.
            if (index < problems.lastIndex) builder.append("\n")
        }
    }

    private fun extractLocations(description: String): Map<String, List<String>> {
        // Turns <br/> separators into spaces so each location is a whitespace-delimited token.
        val cleanDescription = description.replace("<br/>", " ")
        // Greedy: the target runs up to the last slash, backslash, G, i or n followed by
        // whitespace. For "Missing anchor in a.md:3:5 b.md:7:1" it is "Missing anchor in", with
        // locations a.md:3:5 and b.md:7:1.
        val targetPattern = Regex("(.*[\\/Gin]\\s)")
        val locationPattern = Regex("([^\\s]+\\.\\w+:\\d+:\\d+)")

        val targetFile = targetPattern.find(cleanDescription)
        if (targetFile == null) {
            logger.warn("Location target not found in: $cleanDescription")
            return emptyMap()
        }

        val locations = locationPattern.findAll(cleanDescription)
            .map { it.value }
            .toList()

        return mutableMapOf<String, MutableList<String>>().apply {
            // The map always holds one key; duplicate locations are dropped in first-seen order,
            // and an empty list prints the target followed by nothing.
            getOrPut(targetFile.value.trim()) { mutableListOf() }
                .addAll(locations.distinct())
        }
    }

    private fun parseReport(): TestErrors {
        try {
            val jsonString = File(reportFile).readText()
            // Uses the default Json configuration, so keys unknown to TestErrors make decoding
            // fail.
            return Json.decodeFromString<TestErrors>(jsonString)
        } catch (ex: Exception) {
            // Any read or decode failure is rethrown with the original exception as its cause.
            throw RuntimeException("Error while parsing the test errors", ex)
        }
    }
}
