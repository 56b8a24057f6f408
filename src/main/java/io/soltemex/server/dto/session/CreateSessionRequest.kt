/*
 * Holds the optional fields of a session-creation request; every field defaults to null, so any
 * may be omitted.
 */
package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * With these defaults, keys missing from the serialized input decode as null.
 */
@Serializable
data class CreateSessionRequest(
    val workspace: String? = null,
    val projectId: Long? = null,
    val sshHost: String? = null,
    val sshPort: String? = null,
    val sshUser: String? = null,
    val sshPassword: String? = null
)
