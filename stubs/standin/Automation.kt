// Stand-in for Space Automation, the host that calls these jobs from a .space.kts script: it reads
// the same environment variables as the jobs and calls them.
// Usage: AutomationKt staging <siteUrl> <module/id>… | status
//        | build <module/id>… [--fail-on-test-failure] [--no-grammar] [--slack <channel>]
package standin

import kotlinx.coroutines.runBlocking
import org.jetbrains.writerside.space.getMergeRequestStatusByReviewNumber
import org.jetbrains.writerside.space.jobs.buildInstances
import org.jetbrains.writerside.space.sendSpaceMessageIfStagingDoesNotExist

fun main(args: Array<String>) {
    val rest = args.drop(1)
    when (args.firstOrNull()) {
        "staging" -> runBlocking { sendSpaceMessageIfStagingDoesNotExist(rest.drop(1).toTypedArray(), rest[0]) }
        "status" -> println(runBlocking { getMergeRequestStatusByReviewNumber() })
        "build" -> {
            val slack = rest.indexOf("--slack").takeIf { it >= 0 }?.let { rest[it + 1] }
            val instances = rest.filterIndexed { i, arg -> !arg.startsWith("--") && rest.getOrNull(i - 1) != "--slack" }
            buildInstances(instances.toTypedArray(), "--fail-on-test-failure" in rest, "--no-grammar" !in rest, slack)
        }
        else -> error("Usage: staging <siteUrl> <module/id>… | status | build <module/id>… [--fail-on-test-failure] [--no-grammar] [--slack <channel>]")
    }
}
