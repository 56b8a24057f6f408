package io.soltemex.gate

class AlwaysDenyGate(
    override val gateId: String = "gate-always-deny",
    private val denyCode: String = "ALWAYS_DENY"
) : Gate {

    override val displayName = "Always Deny Gate"

    /**
     * Ignores the context, so every request is denied with denyCode.
     */
    override fun evaluate(context: GateContext): GateDecision {
        return GateDecision.Deny(gateId, denyCode)
    }
}
