package io.soltemex.server.quota

/**
 * 쿼터 체크 결과 (QuotaChecker).
 *
 * @param error 거부 사유 메시지 (allowed=false일 때)
 * @param current 현재 소비량 (요청 건수 또는 크레딧)
 * @param quota 한도 (정책이 없으면 0)
 */
data class AccessDecision(
    val allowed: Boolean,
    val error: String? = null,
    val current: Long = 0,
    val quota: Int = 0
)
