/*
 * Carries the outcome of a governance check and renders it as a kotlinx JSON object whose key
 * names are fixed here.
 */
package io.soltemex.server.routes

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Structured governance decision.
 */
data class GovernanceDecision(
    val riskLevel: String,
    val capabilities: List<String>,
    val maxAllowed: String,
    val denied: Boolean,
    val deniedBy: String?,
    val reason: String?,
    val gateDecision: String,
    val gatesPassed: Int,
    val stoppedAt: String?
) {
    internal fun toJsonObject(): JsonObject = buildJsonObject {
        put("riskLevel", riskLevel)
        put("capabilities", JsonArray(capabilities.map { JsonPrimitive(it) }))
        put("maxAllowed", maxAllowed)
        // Derived from denied rather than stored, so the JSON always carries exactly one of DENIED
        // or APPROVED.
        put("decision", if (denied) "DENIED" else "APPROVED")
        // Null optional fields are omitted rather than written as JSON null, likewise for reason
        // and stoppedAt.
        if (deniedBy != null) put("deniedBy", deniedBy)
        if (reason != null) put("reason", reason)
        put("gateDecision", gateDecision)
        put("gatesPassed", gatesPassed)
        if (stoppedAt != null) put("stoppedAt", stoppedAt)
    }
}
