package io.soltemex.hazard

// ============================================================================
// HazardRegistry — Guard 등록 + 평가
// ============================================================================

/**
 * Hazard 등록소 — Guard 등록 + 평가
 *
 * 등록된 Guard들을 모두 실행하여 가장 높은 위험도를 반환한다.
 * CRITICAL은 즉시 반환 (short-circuit).
 */
object HazardRegistry {

    /**
     * Registration order decides which guard's result is returned on ties and at a CRITICAL
     * short-circuit.
     */
    private val guards = mutableListOf<HazardGuard>()

    fun register(guard: HazardGuard) {
        guards.add(guard)
    }

    /**
     * Returns a copy, so callers cannot change the registered set.
     */
    fun getGuards(): List<HazardGuard> = guards.toList()

    /**
     * 도구 실행에 대해 모든 Guard를 평가하여 최고 위험도 결과를 반환
     *
     * - CRITICAL: 즉시 반환 (하나만 CRITICAL이어도 확정)
     * - 그 외: 모든 Guard 평가 후 최고 level 반환
     * - Guard 예외: CRITICAL로 처리 (fail-closed)
     */
    fun evaluate(toolName: String, action: String, args: Map<String, String>): HazardClassification {
        // With no guards, or only SAFE results, the result is SAFE with guard "none".
        var worst = HazardClassification(HazardLevel.SAFE, "none", "")

        for (guard in guards) {
            val result = try {
                guard.classify(toolName, action, args)
            } catch (e: Exception) {
                // Guard 실패 = CRITICAL
                HazardClassification(
                    HazardLevel.CRITICAL,
                    guard.name,
                    "Guard threw exception — fail-closed"
                )
            }

            // CRITICAL 발견 시 즉시 반환 (short-circuit)
            if (result.level == HazardLevel.CRITICAL) {
                // Guards after this one are not run.
                return result
            }

            // 더 높은 severity면 갱신
            if (result.level.severity > worst.level.severity) {
                // The comparison is strict, so on equal severity the earliest guard's result is
                // kept.
                worst = result
            }
        }

        return worst
    }

    fun clear() {
        guards.clear()
    }
}
