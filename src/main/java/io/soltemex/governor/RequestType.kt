package io.soltemex.governor

/**
 * Governor 요청 종류
 */
enum class RequestType {
    FILE_READ,
    FILE_WRITE,
    COMMAND,
    CUSTOM
}
