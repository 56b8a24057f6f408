package io.soltemex.governor

/**
 * credential 요청 상태.
 */
data class CredentialAskState(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String
)
