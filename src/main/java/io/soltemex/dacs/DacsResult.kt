package io.soltemex.dacs

import java.time.Instant

/**
 * DACS 평가 결과
 *
 * 최종 YES / NO / REVISION 결정
 * Aggregator 집계 결과 + 소속 의견 + 근거 보존
 */
data class DACSResult(
    val requestId: String,
    val consensus: Decision,
    val reason: String,
    val personaOpinions: List<PersonaOpinion> = emptyList(),
    val evaluatedAt: Instant = Instant.now(),
    val riskLevel: RiskLevel? = null,
    val requiresUserReason: Boolean = false,
) {
    /**
     * Only YES counts as accepted, so a REVISION result is not accepted.
     */
    val isYes: Boolean get() = consensus == Decision.YES
    val isNo: Boolean get() = consensus == Decision.NO
    val isRevision: Boolean get() = consensus == Decision.REVISION
    val isAccepted: Boolean get() = consensus == Decision.YES

    // 별칭 접근자
    val id: String get() = requestId
    /**
     * These aliases read the same fields as the constructor properties and hold no state of their
     * own.
     */
    val consensusValue: Decision get() = consensus
    val reasonText: String get() = reason
    val opinions: List<PersonaOpinion> get() = personaOpinions
    val timestamp: Instant get() = evaluatedAt
    val risk: RiskLevel? get() = riskLevel
    val isUserReasonRequired: Boolean get() = requiresUserReason
}

/** DacsResult — 같은 평가 결과의 다른 이름 (Evaluator, Governor 응답, 결정 기록이 이 이름을 쓴다). */
typealias DacsResult = DACSResult
