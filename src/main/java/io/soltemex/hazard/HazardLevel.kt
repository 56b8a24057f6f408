package io.soltemex.hazard

// ============================================================================
// HazardLevel — 4단계 위험도
// ============================================================================

/**
 * 4단계 위험도 분류
 *
 * SAFE < CAUTION < HAZARDOUS < CRITICAL
 */
enum class HazardLevel(val severity: Int) {
    /**
     * HazardRegistry compares severity, so the values must rise with risk.
     */
    SAFE(0),
    CAUTION(1),
    HAZARDOUS(2),
    CRITICAL(3);

    /**
     * True only for HAZARDOUS; CRITICAL returns false.
     */
    fun isHazardous(): Boolean = this == HAZARDOUS
    fun isCritical(): Boolean = this == CRITICAL
}
