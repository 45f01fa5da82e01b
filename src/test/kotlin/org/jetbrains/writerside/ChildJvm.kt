package org.jetbrains.writerside

import java.io.File

/** Starts mainClass in a new JVM on the tests' class path, as a user starts the program. */
fun startJvm(mainClass: String, vararg args: String, env: Map<String, String> = emptyMap(), dir: File? = null): Process =
    ProcessBuilder(listOf("${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"), mainClass) + args)
        .directory(dir).redirectErrorStream(true).apply { environment().putAll(env) }.start()

/** Runs mainClass to its end; returns its exit code and output. */
fun runJvm(mainClass: String, vararg args: String, env: Map<String, String> = emptyMap(), dir: File? = null): Pair<Int, String> {
    val process = startJvm(mainClass, *args, env = env, dir = dir)
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
}
