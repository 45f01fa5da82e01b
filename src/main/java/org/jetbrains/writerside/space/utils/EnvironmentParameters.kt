/*
 * Reads the jobs' settings from the environment once, when the object is first used. It builds,
 * from the Space client id, secret and API address, the app instance that a SpaceClient is created
 * with. A variable that is unset leaves null, except the Slack API address, which falls back to
 * Slack's public endpoint.
 */
package org.jetbrains.writerside.space.utils

import space.jetbrains.api.runtime.SpaceAppInstance

/**
 * The job's settings, each read from the environment variable of the same name.
 */
object EnvironmentParameters {
    val REVIEW_ID = System.getenv("REVIEW_ID")
    val JB_SPACE_PROJECT_KEY = System.getenv("JB_SPACE_PROJECT_KEY")
    val JB_SPACE_EXECUTION_NUMBER = System.getenv("JB_SPACE_EXECUTION_NUMBER")
    val JB_SPACE_EXECUTION_URL = System.getenv("JB_SPACE_EXECUTION_URL")
    val JB_SPACE_FILE_SHARE_PATH = System.getenv("JB_SPACE_FILE_SHARE_PATH")
    val JOB_NAME = System.getenv("JOB_NAME")
    val JB_SPACE_API_URL = System.getenv("JB_SPACE_API_URL")
    val JB_SPACE_CLIENT_ID = System.getenv("JB_SPACE_CLIENT_ID")
    val JB_SPACE_CLIENT_SECRET = System.getenv("JB_SPACE_CLIENT_SECRET")
    val SLACK_TOKEN = System.getenv("SLACK_TOKEN")
    val SLACK_API_URL = System.getenv("SLACK_API_URL") ?: "https://slack.com/api"

    /** The merge request's number, null outside a review. */
    val DERIVED_REVIEW_NUMBER: String? = System.getenv("REVIEW_NUMBER")
}

/**
 * A getter, so each read makes a new instance from the values already read.
 */
val spaceAppInstance: SpaceAppInstance
    get() = SpaceAppInstance(
        EnvironmentParameters.JB_SPACE_CLIENT_ID,
        EnvironmentParameters.JB_SPACE_CLIENT_SECRET,
        EnvironmentParameters.JB_SPACE_API_URL
    )
