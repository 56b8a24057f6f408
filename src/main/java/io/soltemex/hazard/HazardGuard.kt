package io.soltemex.hazard

// ============================================================================
// HazardGuard 인터페이스
// ============================================================================

/**
 * HazardGuard 인터페이스
 *
 * 도구 실행을 위험도 기준으로 분류하는 인터페이스.
 * 각 Guard는 특정 도메인(파일시스템, API 등)의 위험을 평가한다.
 */
interface HazardGuard {
    val name: String
    /**
     * Return SAFE for tools outside the guard's domain. HazardRegistry treats a thrown exception
     * as CRITICAL.
     */
    fun classify(toolName: String, action: String, args: Map<String, String>): HazardClassification
}
