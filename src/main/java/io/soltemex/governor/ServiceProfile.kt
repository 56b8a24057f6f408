/*
 * Holds one domain's base URL, optional auth endpoint and credentials, and any cached token with
 * its expiry.
 */
package io.soltemex.governor

data class ServiceProfile(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String? = null,
    val credentials: ServiceCredentials? = null,
    val cachedToken: String? = null,
    val tokenExpiresAt: Long? = null
)
