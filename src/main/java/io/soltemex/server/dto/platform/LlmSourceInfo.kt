/*
 * Serializable record describing one LLM source, its label and availability.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Provider defaults to null, so decoding accepts input that omits it.
 */
@Serializable
data class LlmSourceInfo(
    val source: String,
    val provider: String? = null,
    val label: String,
    val available: Boolean
)
