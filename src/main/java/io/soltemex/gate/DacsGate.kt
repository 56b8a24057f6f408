package io.soltemex.gate

class DacsGate(
    override val gateId: String = "gate-dacs"
) : Gate {

    override val displayName = "DACS Gate"

    override fun evaluate(context: GateContext): GateDecision {
        val consensus = context.dacsConsensus

        // Only the exact string "YES" allows. Matching is case-sensitive, so "yes" gives
        // INVALID_CONSENSUS.
        return when (consensus) {
            "YES" -> GateDecision.Allow(gateId)
            "NO" -> GateDecision.Deny(gateId, "CONSENSUS_NO")
            "REVISION" -> GateDecision.Deny(gateId, "CONSENSUS_REVISION")
            // A missing consensus denies rather than passing.
            null -> GateDecision.Deny(gateId, "NO_CONSENSUS")
            else -> GateDecision.Deny(gateId, "INVALID_CONSENSUS")
        }
    }

    companion object {

        val DEFAULT = DacsGate()
    }
}
