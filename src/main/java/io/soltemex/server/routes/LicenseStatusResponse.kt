/*
 * Serializable license status reply; limits defaults to null, so decoding accepts payloads without
 * it.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class LicenseStatusResponse(
    val isCommunity: Boolean,
    val edition: String,
    val hasLicenseKey: Boolean,
    val limits: LicenseLimits? = null,
)
