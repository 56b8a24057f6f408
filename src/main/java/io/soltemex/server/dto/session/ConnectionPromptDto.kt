/*
 * Holds a prompt message and service names for kotlinx serialization.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Input lacking category decodes with "mail".
 */
@Serializable
data class ConnectionPromptDto(
    val message: String,
    val services: List<String>,
    val category: String = "mail"
)
