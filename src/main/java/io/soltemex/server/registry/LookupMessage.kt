package io.soltemex.server.registry

import io.soltemex.server.quota.CommunityLimits

object LookupMessage {

    /**
     * Check the workflow limit for the given count.
     * Returns the limit message when not allowed, otherwise null.
     */
    fun lookupMessage(workflowCount: Int): String? {
        val result = CommunityLimits.checkWorkflowLimit(workflowCount)
        // Any message on an allowed result is dropped, so null means within the limit.
        return if (!result.allowed) result.message else null
    }
}
