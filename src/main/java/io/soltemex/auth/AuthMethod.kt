package io.soltemex.auth

/**
 * 요청이 인증된 방식.
 */
enum class AuthMethod {
    /** Bearer JWT (로그인 세션) */
    JWT,
    /** 프로젝트에 묶인 API Key */
    API_KEY
}
