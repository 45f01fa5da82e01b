package org.jetbrains.writerside.space

import org.jetbrains.writerside.space.utils.EnvironmentParameters
import org.jetbrains.writerside.space.utils.spaceAppInstance
import space.jetbrains.api.runtime.SpaceAuth
import space.jetbrains.api.runtime.SpaceClient
import space.jetbrains.api.runtime.ktorClientForSpace
import space.jetbrains.api.runtime.resources.projects
import space.jetbrains.api.runtime.types.MergeRequestRecord
import space.jetbrains.api.runtime.types.ProjectIdentifier
import space.jetbrains.api.runtime.types.ReviewIdentifier

/**
 * This function is used to get the merge request status by review number.
 */
suspend fun getMergeRequestStatusByReviewNumber(): String {
    // use closes the HTTP client when the block returns or throws.
    ktorClientForSpace().use { httpClient ->
        val spaceClient = SpaceClient(
            httpClient,
            spaceAppInstance,
            SpaceAuth.ClientCredentials()
        )
        
        // Get codereview by the derived review number
        val reviewNumber = EnvironmentParameters.DERIVED_REVIEW_NUMBER
        // A null review number leaves codeReview null, so the cast below throws; a non-numeric
        // value throws in toInt.
        val codeReview = reviewNumber?.let { 
            spaceClient.projects.codeReviews.getCodeReview(
                ProjectIdentifier.Key(EnvironmentParameters.JB_SPACE_PROJECT_KEY),
                ReviewIdentifier.Number(
                    it.toInt()
                )
            ) {
                // Only createdAt and state are requested from the review record.
                createdAt()
                state()
            }
        }

        // Get MergeRequestRecord from CodeReviewRecord
        val mergeRequest = codeReview as MergeRequestRecord

        // Return merge request state
        return mergeRequest.state.toString()
    }
}
