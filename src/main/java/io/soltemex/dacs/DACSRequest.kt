package io.soltemex.dacs

import io.soltemex.governor.Spec
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * DACSRequest - DACS 심의 요청.
 *
 * RiskTieredEvaluator가 riskLevel을 사용하여 심의 수준을 결정한다.
 */
data class DACSRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val spec: Spec,
    val context: String? = null,
    val riskLevel: RiskLevel = RiskLevel.CAUTION,
    val toolName: String? = null,
    val toolInput: JsonObject? = null,
    val requestedAt: Instant = Instant.now()
)
