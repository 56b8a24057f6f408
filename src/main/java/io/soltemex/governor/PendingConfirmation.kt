package io.soltemex.governor

/**
 * 사용자 확인을 기다리는 동작 — 확인되면 [action]을 실행한다.
 */
data class PendingConfirmation(
    val action: String,
    val summary: String,
    val params: Map<String, String> = emptyMap(),
    val createdAt: Long = System.currentTimeMillis()
)
