/*
 * Groups four LimitUsage values, one per counted resource, for serialized license responses.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class LicenseLimits(
    val sessions: LimitUsage,
    val workflows: LimitUsage,
    val knowledgeDocs: LimitUsage,
    val projects: LimitUsage,
)
