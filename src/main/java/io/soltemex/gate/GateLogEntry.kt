package io.soltemex.gate

import java.time.Instant
import java.util.UUID

/**
 * GateLogEntry — Gate 판단 이력
 *
 * @property logId 로그 ID
 * @property gateName Gate 이름
 * @property gateId Gate ID
 * @property requestId 요청 ID
 * @property inputSummary 입력 요약
 * @property result 결과
 * @property denyCode 거부 사유 코드
 * @property timestamp 타임스탬프
 */
data class GateLogEntry(
    val logId: String = UUID.randomUUID().toString(),
    val gateName: String,
    val gateId: String,
    val requestId: String,
    val inputSummary: String,
    val result: String,
    val denyCode: String? = null,
    val timestamp: Instant = Instant.now()
)
