package io.soltemex.platform.credential

/**
 * 자격증명의 소유 범위. credentials.scope 에 이름으로 저장한다.
 */
enum class CredentialOwner {
    SYSTEM,
    PROJECT,
    USER
}
