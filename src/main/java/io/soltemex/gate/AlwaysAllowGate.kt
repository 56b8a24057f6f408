package io.soltemex.gate

class AlwaysAllowGate(
    override val gateId: String = "gate-always-allow"
) : Gate {

    override val displayName = "Always Allow Gate (DEV ONLY)"

    /**
     * Ignores the context, so every request passes this gate.
     */
    override fun evaluate(context: GateContext): GateDecision {
        return GateDecision.Allow(gateId)
    }
}
