/*
 * Immutable kotlinx-serializable record with four required fields and an optional credentialId.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Nothing checks that hasCredential agrees with credentialId; input without credentialId decodes
 * as null.
 */
@Serializable
data class ApiBackendEntry(
    val name: String,
    val baseUrl: String,
    val authEndpoint: String,
    val hasCredential: Boolean,
    val credentialId: String? = null
)
