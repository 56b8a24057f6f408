package io.soltemex.server.config

import io.ktor.server.auth.Principal
import io.soltemex.auth.AuthMethod

/**
 * Authenticated user principal.
 *
 * @property userId The authenticated user's ID
 * @property roles List of roles assigned to this user
 * @property projectId Optional project ID the principal is bound to
 * @property authType Authentication method used
 */
data class UserPrincipal(
    val userId: String,
    val roles: List<String>,
    val projectId: Long? = null,
    val authType: AuthMethod = AuthMethod.JWT
) : Principal
