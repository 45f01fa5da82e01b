/*
 * Runs the build job end to end through standin.AutomationKt against a temporary module "docs"
 * with two instances, uz and tz, talking to ServerStandIn. It checks that each instance is
 * deployed under the share folder, that the module's image settings are rewritten and that the
 * report files link the job run. It also checks where tz's failure report is posted: to the review
 * chat by default, or to a Slack channel when a non-blank one is given.
 */
package org.jetbrains.writerside.space

import java.io.File
import org.jetbrains.writerside.runJvm
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Needs the builder stand-in, Xvfb and unzip that stubs/setup.sh installs. */
class BuildDocumentationTest {
    @TempDir
    lateinit var dir: File

    /**
     * Every file goes under work/docs, the folder of the module "docs"; the jobs run with work as
     * their folder.
     */
    private fun write(path: String, text: String) = File(dir, "work/docs/$path").apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `the build job deploys each instance and posts the failure report to the review or to Slack`() {
        // The URL web path is expected to be rewritten to "img", the path part of the URL with its
        // slashes trimmed.
        val config = write("writerside.cfg", """<ihp><topics dir="topics"/><images dir="images" web-path="https://cdn.test/img/"/></ihp>""")
        val profiles = write("cfg/buildprofiles.xml", "<buildprofiles><variables><images-prefix>https://cdn.test/</images-prefix></variables></buildprofiles>")
        // Only uz has an entry here, so tz's artifact and universal-zip are null.
        write("cfg/build-script.xml", """<build-script><instance id="uz" artifact="uz-site.zip" universal-zip="true"/></build-script>""")
        write("topics/start.html", "<p>Start</p>")
        write("images/logo.png", "png")
        write(
            "tz.report.json",
            """{"testsErrorsCount": 1, "testsTotal": 2, "testsWarningsCount": 0, "testsPassedCount": 1,
                "testsErrors": {"CTT004": [{"id": "1", "problemId": "CTT004", "name": "Broken link", "description": "Not found in start.md:1:2"}]}}"""
        )

        // Each run gets its own share folder, so the deploy and report files of one run do not mix
        // with another's.
        ServerStandIn(dir).use { server ->
            fun build(share: String, vararg flags: String): Pair<Int, String> = runJvm(
                "standin.AutomationKt", "build", "docs/uz", "docs/tz", *flags, dir = File(dir, "work"),
                env = server.env + mapOf(
                    "JB_SPACE_FILE_SHARE_PATH" to File(dir, share).path,
                    "JOB_NAME" to "docs", "JB_SPACE_EXECUTION_NUMBER" to "7", "JB_SPACE_EXECUTION_URL" to "http://job.test/7",
                )
            )

            val (code, output) = build("share")
            assertEquals(0, code, output)
            for (path in listOf("uz/start.html", "uz/images/logo.png", "tz/start.html", "tz/img/logo.png")) {
                assertTrue(File(dir, "share/deploy/42/$path").isFile, path)
            }
            assertTrue(config.readText().contains("web-path=\"img\""))
            assertFalse(profiles.readText().contains("images-prefix"))
            for (id in listOf("uz", "tz")) {
                assertTrue(File(dir, "share/report/42-report-$id.json").readText().contains("\"jobExecutionLink\" : \"http://job.test/7\""))
            }
            val messages = server.messages("review:id:r42")
            assertEquals(1, messages.size, messages.toString())
            assertTrue(messages[0].contains("in \\\"tz\\\" instance"), messages[0])
            assertFalse(messages[0].contains("\\\"uz\\\""), messages[0])

            // With a Slack channel the report goes to Slack instead of the review, whose count
            // stays at 1. The failure flag turns tz's failed check into exit code 1.
            val (failedCode, failedOutput) = build("share-slack", "--slack", "#docs", "--fail-on-test-failure")
            assertEquals(1, failedCode, failedOutput)
            assertEquals(1, server.messages("slack:#docs").size)
            assertEquals(1, server.messages("review:id:r42").size)

            // A blank Slack channel leaves the report to the review's chat.
            assertEquals(0, build("share-blank", "--slack", "").first)
            assertEquals(2, server.messages("review:id:r42").size)
        }
    }
}
