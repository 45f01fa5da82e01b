package org.jetbrains.writerside

import java.io.File

/** A process of mainClass in a new JVM on the tests' class path, as a user starts the program. */
fun jvmProcess(mainClass: String, vararg args: String, env: Map<String, String> = emptyMap(), dir: File? = null): ProcessBuilder =
    ProcessBuilder(listOf("${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"), mainClass) + args)
        .directory(dir).redirectErrorStream(true).apply { environment().putAll(env) }

/**
 * Runs mainClass to its end; returns its exit code and output. The output goes through a file, as
 * a process that the program leaves running (Xvfb) may hold it open.
 */
fun runJvm(mainClass: String, vararg args: String, env: Map<String, String> = emptyMap(), dir: File? = null): Pair<Int, String> {
    val log = File.createTempFile("jvm", ".log").apply { deleteOnExit() }
    val code = jvmProcess(mainClass, *args, env = env, dir = dir).redirectOutput(log).start().waitFor()
    return code to log.readText()
}
