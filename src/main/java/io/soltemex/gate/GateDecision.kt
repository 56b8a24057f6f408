package io.soltemex.gate

import java.time.Instant

/**
 * GateDecision — Gate 판단 결과 (ALLOW 또는 DENY)
 */
sealed class GateDecision {

    /** Gate 식별자 */
    abstract val gateId: String

    /** 검사 시각 */
    abstract val checkedAt: Instant

    /** 허용 */
    data class Allow(
        override val gateId: String,
        override val checkedAt: Instant = Instant.now()
    ) : GateDecision()

    /** 거부 */
    data class Deny(
        override val gateId: String,
        val code: String,
        override val checkedAt: Instant = Instant.now()
    ) : GateDecision()

    /** 허용 여부 */
    val isAllow: Boolean get() = this is Allow

    /** 거부 여부 */
    val isDeny: Boolean get() = this is Deny
}
