/*
 * Command-line entry: given a report path, an instance or group id and an optional third argument
 * -g, prints the report.
 */
package org.jetbrains.writerside

import kotlin.system.exitProcess
import okhttp3.internal.concurrent.TaskRunner

fun main(args: Array<String>) {
    if (args.size < 2) {
        TaskRunner.logger.warning("Wrong number of parameters. You must provide JSON file and instance.")
        exitProcess(1)
    }

    val reportFilePath = args[0]
    val instance = args[1]
    val isGroupMode = args.size > 2 && args[2] == "-g"

    val reporter = ErrorsParser(reportFilePath)
    reporter.report(instance, isGroupMode)

    // Exit status reflects failed checks only; warnings alone exit 0.
    exitProcess(if (reporter.testsErrorsCount() > 0) 1 else 0)
}
