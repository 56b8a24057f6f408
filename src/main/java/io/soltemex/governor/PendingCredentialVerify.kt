/*
 * Holds a domain, base URL, auth endpoint, username and password together as one immutable value.
 */
package io.soltemex.governor

data class PendingCredentialVerify(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String,
    val username: String,
    val password: String
)
