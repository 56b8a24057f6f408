package io.soltemex.governor

/**
 * 서비스 연결 안내: 메시지, 대상 서비스 목록, 카테고리.
 */
data class ConnectionPrompt(
    val message: String,
    val services: List<String>,
    val category: String = "mail"
)
