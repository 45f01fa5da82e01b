/*
 * Runs the staging and status jobs through standin.AutomationKt against a fresh ServerStandIn for
 * each test, seeded with review 42 of project DOCS in state Closed.
 */
package org.jetbrains.writerside.space

import java.io.File
import org.jetbrains.writerside.runJvm
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReviewJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var server: ServerStandIn

    @BeforeEach
    fun start() {
        server = ServerStandIn(dir)
    }

    @AfterEach
    fun stop() = server.close()

    private fun automation(vararg args: String, env: Map<String, String> = emptyMap()) =
        runJvm("standin.AutomationKt", *args, env = server.env + env)

    @Test
    fun `staging posts the links to the review once`() {
        // The second run must find the links already posted and send nothing more.
        repeat(2) { assertEquals(0, automation("staging", "https://staging.test", "docs/ij", "docs/hi").first) }

        val messages = server.messages("review:id:r42")
        assertEquals(1, messages.size, messages.toString())
        assertTrue(messages[0].contains("Stagings: "), messages[0])
        // The link text is the upper-cased instance id, and each URL is the site, then 42, then
        // the id.
        assertTrue(messages[0].contains("IJ](https://staging.test/42/ij/)"), messages[0])
        assertTrue(messages[0].contains("HI](https://staging.test/42/hi/)"), messages[0])
    }

    @Test
    fun `status gives the review's state and fails for an unknown review or wrong credentials`() {
        val (code, output) = automation("status")
        assertEquals(0, code, output)
        assertEquals("Closed", output.lines().last { it.isNotBlank() })

        // Review 7 is not in the seed, so the server answers 404; a wrong secret makes the token
        // request fail with 401.
        assertNotEquals(0, automation("status", env = mapOf("REVIEW_NUMBER" to "7")).first)
        assertNotEquals(0, automation("status", env = mapOf("JB_SPACE_CLIENT_SECRET" to "wrong")).first)
    }
}
