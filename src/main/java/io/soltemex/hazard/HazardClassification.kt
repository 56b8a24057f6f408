package io.soltemex.hazard

// ============================================================================
// HazardClassification — Guard 분류 결과
// ============================================================================

data class HazardClassification(
    val level: HazardLevel,
    val guard: String,
    val reason: String,
    val impactQuery: String? = null
)
