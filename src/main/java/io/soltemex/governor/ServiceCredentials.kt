package io.soltemex.governor

/**
 * 서비스 로그인 크레덴셜.
 */
data class ServiceCredentials(
    val username: String,
    val password: String,
    val role: String? = null,
    val userProvided: Boolean = false  // true=사용자 직접 제공
)
