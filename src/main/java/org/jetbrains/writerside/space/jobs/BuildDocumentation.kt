/*
 * Builds each documentation instance with the builder script under a virtual X display, unpacks
 * the built zips into a deploy folder and copies each report.json. It then gathers the non-empty
 * test reports and posts them to Slack or the review chat. buildInstances drives the flow: it
 * starts Xvfb, then starts one async per instance. Each async calls executeInstanceCommand or
 * executeTwoZipsInstanceCommand, and both run their scripts through executeBashHelper. Afterwards
 * buildInstances combines the reports with combineReports and sends them with sendNotification.
 * startXvfb and killXvfb share the PID file /tmp/Xvfb.pid, so every exit path calls killXvfb after
 * startXvfb.
 */
package org.jetbrains.writerside.space.jobs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.internal.concurrent.TaskRunner.Companion.logger
import org.jetbrains.writerside.space.sendSpaceMessage
import org.jetbrains.writerside.space.utils.EnvironmentParameters.DERIVED_REVIEW_NUMBER
import org.jetbrains.writerside.space.utils.EnvironmentParameters.JB_SPACE_EXECUTION_NUMBER
import org.jetbrains.writerside.space.utils.EnvironmentParameters.JB_SPACE_EXECUTION_URL
import org.jetbrains.writerside.space.utils.EnvironmentParameters.JB_SPACE_FILE_SHARE_PATH
import org.jetbrains.writerside.space.utils.EnvironmentParameters.JOB_NAME
import org.jetbrains.writerside.space.utils.EnvironmentParameters.REVIEW_ID
import org.jetbrains.writerside.space.utils.sendSlackNotification
import org.jetbrains.writerside.space.utils.testDocumentation

fun buildInstances(
    instances: Array<String>,
    failJobOnTestFailure: Boolean? = false,
    checkGrammar: Boolean? = false,
    slackChannel: String? = null
) = runBlocking {
    // With review number 42 this gives "deploy/42". Both command functions unpack into this folder
    // under the file share.
    val deployFolder = if (DERIVED_REVIEW_NUMBER != null) "deploy/$DERIVED_REVIEW_NUMBER" else "deploy"
    val buildScriptValuesList = instances.getBuildScriptValues()

    // This indexes buildScriptValuesList by the same position as instances, so the list must be at
    // least as long as instances. For "chs/LMQLLDC" the logged id is "LMQLLDC".
    for (i in instances.indices) {
        logger.info(
            "Instance Id = ${instances[i].split("/").last()}, " +
                    "artifact = ${buildScriptValuesList[i].artifact}, " +
                    "universal-zip = ${buildScriptValuesList[i].universalZip}"
        )
    }

    // StringBuffer is synchronized, and every async appends to this one buffer through
    // testDocumentation.
    val messageBuffer = StringBuffer()

    removeImagePrefixOverrides()
    startXvfb()

    // These asyncs run on the runBlocking thread, and executeBashHelper blocks in waitFor, so the
    // builds run one after another.
    val reportDefers = instances.map { instance ->
        async {
            // An instance without a "/" throws here. The lookup below matches by id, unlike the
            // logging loop, which matches by position.
            val instanceId = instance.split("/")[1]
            val buildScriptValue = buildScriptValuesList.firstOrNull { it.id == instanceId }

            // With no build-script value or artifact, id "abc" gets "webHelpABC2-all.zip".
            val artifact = buildScriptValue?.artifact ?: "webHelp${instanceId.uppercase()}2-all.zip"

            var enableGrazie = ""
            // Only an explicit false skips the grammar check, so passing null turns it on.
            if (checkGrammar != false) {
                enableGrazie = "-check-grammar true"
            }

            // A missing value or a null universalZip selects the two-zip layout.
            if (buildScriptValue?.universalZip ?: false) {
                executeInstanceCommand(
                    instance = instance,
                    artifact = artifact,
                    deployFolder = deployFolder,
                    enableGrazie = enableGrazie
                )
            } else {
                executeTwoZipsInstanceCommand(
                    instance = instance,
                    artifact = artifact,
                    deployFolder = deployFolder,
                    enableGrazie = enableGrazie
                )
            }

            Pair(instanceId, testDocumentation(instanceId, messageBuffer))
        }
    }

    // A failed build rethrows here. Xvfb is stopped first so that it is not left running.
    try {
        reportDefers.awaitAll()
    } catch (e: Exception) {
        killXvfb()
        throw e
    }

    logger.info(messageBuffer.toString())
    val reports =
        reportDefers.map { it.await() }.filter { it.second.isNotEmpty() }.map { it.second }
    val report =
        combineReports(reports = reports, slackChannel = slackChannel) ?: run { killXvfb(); return@runBlocking }

    sendNotification(slackChannel, message = report)

    // This is reached only when a report exists. killXvfb runs first because exitProcess does not
    // return.
    if (failJobOnTestFailure == true) {
        logger.warning("Tests failure detected")
        killXvfb()
        kotlin.system.exitProcess(1)
    }
    killXvfb()
}

/**
 * The server uses display :99. The one-second sleep gives it time to start before the builds run.
 */
fun startXvfb() {
    executeBashHelper(
        """
            set -x
            export DISPLAY=:99
            Xvfb ${'$'}DISPLAY &      # '&' means 'run in background'
            Xvfb_PID=${'$'}!          
            echo ${'$'}Xvfb_PID > /tmp/Xvfb.pid # Write PID to file
            sleep 1
        """.trimIndent()
    )
}

/**
 * Without set -e, the script's status is that of rm, so a missing PID file makes executeBashHelper
 * throw.
 */
fun killXvfb() {
    executeBashHelper(
        """
            Xvfb_PID=${'$'}(cat /tmp/Xvfb.pid) # Read PID from file
            kill ${'$'}Xvfb_PID 
            rm /tmp/Xvfb.pid # Optional, remove the PID file
        """.trimIndent()
    )
}

fun executeInstanceCommand(
    instance: String,
    artifact: String,
    deployFolder: String,
    enableGrazie: String,
) {
    val instanceId = instance.split("/")[1]
    // A review build names its report by the review number, and any other build by the execution
    // number.
    val reportPrefix = DERIVED_REVIEW_NUMBER ?: JB_SPACE_EXECUTION_NUMBER
    executeBashHelper(
        """
            echo Build documentation script started
            
            /opt/builder/bin/idea.sh helpbuilderinspect -source-dir . -product $instance -output-dir $JB_SPACE_FILE_SHARE_PATH/$instanceId $enableGrazie -r github 2>&1
            
            IDEA_EXIT=${'$'}?
            echo "IDEA exit code: ${'$'}IDEA_EXIT"
            if (( ${'$'}IDEA_EXIT == 1 )); then
                echo IDEA exited with 1, one or more tests might have failed
            fi
            
            echo Test existing artifacts
            test -e $JB_SPACE_FILE_SHARE_PATH/$instanceId/$artifact && echo $artifact exists
            mkdir -p $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId && unzip -O UTF-8 $JB_SPACE_FILE_SHARE_PATH/$instanceId/$artifact -d $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId/
            
            mkdir -p $JB_SPACE_FILE_SHARE_PATH/report && cp $JB_SPACE_FILE_SHARE_PATH/$instanceId/report.json $JB_SPACE_FILE_SHARE_PATH/report/${reportPrefix}-report-$instanceId.json
            perl -i -pe "print \"  \\\"jobExecutionLink\\\" : \\\"${JB_SPACE_EXECUTION_URL}\\\",\\n\" if $.==2" $JB_SPACE_FILE_SHARE_PATH/report/${reportPrefix}-report-$instanceId.json
        """.trimIndent()
    )
}

/**
 * This function is used to execute the command for instances that have a two-zip structure (webHelp.zip and webHelpImages.zip).
 * It executes a command line operation to perform various actions such as running the documentation build, testing existing artifacts,
 * and generating a report.
 *
 * @param instance The instance ID to execute the command for. Example of instance: "chs/LMQLLDC". In this value, "LMQLLDC" is the instance
 * @param artifact The artifact of the instance that should be the zip file name
 * @param deployFolder The deployment folder where the instance webHelp.zip and webHelpImages.zip will be extracted.
 * @param enableGrazie The grammar-check option passed to the builder, or an empty string to skip grammar checks.
 */
fun executeTwoZipsInstanceCommand(
    instance: String,
    artifact: String,
    deployFolder: String,
    enableGrazie: String,
) {
    val instanceId = instance.split("/")[1]
    val imagesWebPath: String = updateImagesWebPathAndReturnResult(instance)
    // This zip is unpacked into the imagesWebPath subfolder of the instance's deploy folder, while
    // the main artifact goes to the folder root.
    val imageZip = "webHelpImages.zip"
    val reportPrefix = DERIVED_REVIEW_NUMBER ?: JB_SPACE_EXECUTION_NUMBER
    executeBashHelper(
        """
            echo Build documentation script started
            
            /opt/builder/bin/idea.sh helpbuilderinspect -source-dir . -product $instance -output-dir $JB_SPACE_FILE_SHARE_PATH/$instanceId $enableGrazie -r github 2>&1
            IDEA_EXIT=${'$'}?
            echo "IDEA exit code: ${'$'}IDEA_EXIT"

            if (( ${'$'}IDEA_EXIT == 1 )); then
                echo "IDEA exited with 1, one or more tests might have failed"
            fi
            
            echo Test existing artifacts
            test -e $JB_SPACE_FILE_SHARE_PATH/$instanceId/$artifact && echo $artifact exists
            test -e $JB_SPACE_FILE_SHARE_PATH/$instanceId/$imageZip && echo $imageZip exists
            mkdir -p $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId/
            mkdir -p $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId/$imagesWebPath
            unzip -O UTF-8 $JB_SPACE_FILE_SHARE_PATH/$instanceId/$artifact -d $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId/
            unzip -O UTF-8 $JB_SPACE_FILE_SHARE_PATH/$instanceId/$imageZip -d $JB_SPACE_FILE_SHARE_PATH/${deployFolder}/$instanceId/$imagesWebPath
            mkdir -p $JB_SPACE_FILE_SHARE_PATH/report && cp $JB_SPACE_FILE_SHARE_PATH/$instanceId/report.json $JB_SPACE_FILE_SHARE_PATH/report/${reportPrefix}-report-$instanceId.json
            perl -i -pe "print \"  \\\"jobExecutionLink\\\" : \\\"${JB_SPACE_EXECUTION_URL}\\\",\\n\" if $.==2" $JB_SPACE_FILE_SHARE_PATH/report/${reportPrefix}-report-$instanceId.json
        """.trimIndent()
    )
}

/**
 * The script runs through bash -c, with output inherited so it appears in the job log. The call
 * blocks until the script exits, and any nonzero status becomes a RuntimeException whose message
 * holds the whole script.
 */
fun executeBashHelper(command: String) {
    val processBuilder = ProcessBuilder("/bin/bash", "-c", command)
    processBuilder.inheritIO()
    val process = processBuilder.start()
    val exitCode = process.waitFor()
    if (exitCode != 0) {
        throw RuntimeException("Command '$command' failed with exit code $exitCode")
    }
}

/**
 * Returns null for an empty list, which buildInstances takes as "nothing failed". Otherwise a
 * header line comes first, followed by the reports joined with no separator.
 */
fun combineReports(reports: List<String>, slackChannel: String?): String? {
    val builder = StringBuilder()
    return if (reports.isNotEmpty()) {
        builder.apply {
            append(":bee-anxious: ")
            if (!slackChannel.isNullOrBlank()) {
                // With a channel, the header uses Slack's <url|text> link form pointing at the
                // execution.
                append("Space job N$JB_SPACE_EXECUTION_NUMBER <$JB_SPACE_EXECUTION_URL|${JOB_NAME}> failed\n")
            } else {
                append("Tests failed while running the '$JOB_NAME' job\n")
            }
        }
        for (report in reports) {
            builder.append(report)
        }
        builder.toString()
    } else null
}

suspend fun sendNotification(channel: String? = null, message: String) {
    if (channel.isNullOrBlank()) {
        // With no Slack channel, null or blank, the report goes to the review's chat. The !!
        // throws if REVIEW_ID is null.
        sendSpaceMessage(REVIEW_ID!!, message)
    } else {
        // Any non-blank channel name sends the message to Slack.
        sendSlackNotification(channel, message)
    }
}
