package io.soltemex.gate

/**
 * stoppedAt is the denying gate's id, or null when no gate denied.
 */
data class GateChainResult(

    val finalResult: GateDecision,

    val allResults: List<GateDecision>,

    val stoppedAt: String?
) {

    val isAllowed: Boolean get() = finalResult.isAllow

    val isDenied: Boolean get() = finalResult.isDeny

    fun countAllowed(): Int = allResults.count { it.isAllow }
}
