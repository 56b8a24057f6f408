/*
 * Declares a serializable data holder that mixes request fields, action fields and an exit code,
 * any of which may be absent.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that leaves any of them out.
 */
@Serializable
data class StepDetailDto(
    val url: String? = null,
    val method: String? = null,
    val statusCode: Int? = null,
    val responseBody: String? = null,
    val error: String? = null,
    val actionType: String? = null,
    val input: String? = null,
    val output: String? = null,
    val thought: String? = null,
    val exitCode: Int? = null
)
