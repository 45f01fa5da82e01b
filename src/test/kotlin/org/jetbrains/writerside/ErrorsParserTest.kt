/*
 * Tests ErrorsParser, and the checker program built on it, against JSON report files written to a
 * temporary folder. The tests compare the parser's text and failed-check count, or the checker's
 * exit code and output from a child JVM. Single-instance reports hold the counts and problem maps
 * at the top level, while group reports nest them in an "instances" array. Group mode is expected
 * to refuse a single-instance report.
 */
package org.jetbrains.writerside

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ErrorsParserTest {
    @TempDir
    lateinit var dir: File

    /**
     * Error fixtures: the test expects the doubled "height:" and the semicolon in MRK058 to come
     * out as "width: 2000, height: 900 in: big.png". It expects the repeated a.md:3:4 and the
     * <br/> in CTT004 to give "a.md:3:4, b.md:7:1".
     */
    private val errors = """
        "testsErrors": {
          "MRK058": [{"id": "1", "problemId": "MRK058", "name": "Large image", "description": "width: 2000; height: height: 900 in big.png"}],
          "CTT004": [{"id": "2", "problemId": "CTT004", "name": "Broken link", "description": "Link target not found in a.md:3:4 a.md:3:4<br/>b.md:7:1"}]
        }"""
    /**
     * In this raw string the backslashes reach the JSON, so the decoded text is Use ""OK"" here;
     * the expected report shows it as Use "OK" here.
     */
    private val warnings = """
        "testsWarnings": {
          "W1": [
            {"id": "3", "problemId": "W1", "name": "Style", "description": "Use \"\"OK\"\" here"},
            {"id": "4", "problemId": "W1", "name": "Style", "description": "Avoid passive voice"}
          ]
        }"""

    /**
     * Names each file after the number of files already in the folder (report0.json, report1.json
     * and so on), so every call writes a new file.
     */
    private fun report(json: String) = File(dir, "report${dir.list()!!.size}.json").apply { writeText(json) }.path

    private val singleReport by lazy {
        report("""{"testsErrorsCount": 2, "testsTotal": 10, "testsWarningsCount": 2, "testsPassedCount": 6, $errors, $warnings}""")
    }

    @Test
    fun `the checker prints the report and exits 1 only when checks failed`() {
        // Run in a child JVM because the checker's result is its exit code; two failed checks must
        // give 1.
        val (code, output) = runJvm("org.jetbrains.writerside.GeneralErrorCheckerKt", singleReport, "hi")
        assertEquals(1, code)
        assertTrue(output.contains("Build-time problems in \"hi\" instance\nTotal checks: 10, failed: 2, warnings: 2\n"), output)

        val warningsOnly = report("""{"testsErrorsCount": 0, "testsTotal": 3, "testsWarningsCount": 2, "testsPassedCount": 1, $warnings}""")
        assertEquals(0, runJvm("org.jetbrains.writerside.GeneralErrorCheckerKt", warningsOnly, "hi").first)

        val (usageCode, usage) = runJvm("org.jetbrains.writerside.GeneralErrorCheckerKt", singleReport)
        assertEquals(1, usageCode)
        assertTrue(usage.contains("Wrong number of parameters"), usage)
    }

    @Test
    fun `a single-instance report formats each kind of problem`() {
        val parser = ErrorsParser(singleReport)
        // The replace turns each "[" into ESC followed by "[", giving the ANSI codes for red,
        // yellow and reset. Because of this, no other "[" may enter this text.
        val expected = """
            Build-time problems in "hi" instance
            Total checks: 10, failed: 2, warnings: 2
            [31mERRORS:[0m
            MRK058: Large image
            	width: 2000, height: 900 in: big.png
            CTT004: Broken link
            	Link target not found in: a.md:3:4, b.md:7:1
            [33mWARNINGS:[0m
            W1: Style
            	Use "OK" here
            	Avoid passive voice
        """.trimIndent().replace("[", "\u001B[")
        assertEquals(expected, parser.report("hi"))
        assertEquals(2, parser.testsErrorsCount())
    }

    @Test
    fun `group mode prints a section per instance`() {
        val group = report(
            """{"testsErrorsCount": 2, "testsTotal": 12, "testsWarningsCount": 2, "testsPassedCount": 8, "instances": [
                 {"instanceId": "a", "testsErrorsCount": 2, "testsTotal": 10, "testsWarningsCount": 0, "testsPassedCount": 8, "testsWarnings": {}, $errors},
                 {"instanceId": "b", "testsErrorsCount": 0, "testsTotal": 2, "testsWarningsCount": 2, "testsPassedCount": 0, $warnings}]}"""
        )
        val text = ErrorsParser(group).report("docs", isGroupMode = true)
        assertTrue(text.startsWith("Build-time problems for group \"docs\"\nInstance: a\nTotal checks: 10, failed: 2, warnings: 0\n"), text)
        assertTrue(text.contains("b.md:7:1\nInstance: b\nTotal checks: 2, failed: 0, warnings: 2\n"), text)
        assertTrue(text.endsWith("\tAvoid passive voice"), text)
    }

    @Test
    fun `group mode refuses a single-instance report and an unreadable report is refused`() {
        assertThrows<IllegalArgumentException> { ErrorsParser(singleReport).report("hi", isGroupMode = true) }
        assertThrows<RuntimeException> { ErrorsParser(report("{not json")).report("hi") }
        assertThrows<RuntimeException> { ErrorsParser(File(dir, "missing.json").path).report("hi") }
    }
}
