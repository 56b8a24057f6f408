package io.soltemex.gate

import java.io.IOException

/**
 * Gates run in insertion order and stop at the first Deny.
 */
class GateChain private constructor(
    private val gates: List<Gate>,
    private val auditSink: GateLogStore?
) {

    @Throws(IOException::class)
    fun evaluate(context: GateContext): GateChainResult {
        val results = mutableListOf<GateDecision>()

        // Gates after a denying gate are neither evaluated nor audited.
        for (gate in gates) {
            val decision = gate.evaluate(context)

            // The audit comes before the deny check, so the denying decision is logged too. An
            // exception from the gate or the sink aborts evaluation with no result.
            auditSink?.append(buildAuditEntry(gate, context, decision))

            results.add(decision)

            if (decision.isDeny) {
                return GateChainResult(
                    finalResult = decision,
                    allResults = results.toList(),
                    stoppedAt = gate.gateId
                )
            }
        }

        // Reached only when no gate denied. An empty chain allows under the id "empty-chain".
        return GateChainResult(
            finalResult = results.lastOrNull() ?: GateDecision.Allow("empty-chain"),
            allResults = results.toList(),
            stoppedAt = null
        )
    }

    private fun buildAuditEntry(gate: Gate, context: GateContext, decision: GateDecision): GateLogEntry {
        // Any decision that is not Allow is recorded as DENY.
        val result = if (decision.isAllow) "ALLOW" else "DENY"
        val denyCode = (decision as? GateDecision.Deny)?.code

        return GateLogEntry(
            gateName = gate.displayName,
            gateId = gate.gateId,
            requestId = context.requestId,
            inputSummary = describeContext(gate, context),
            result = result,
            denyCode = denyCode
        )
    }

    /**
     * Logs only the fields the gate type reads. Other gate types log just the request id.
     */
    private fun describeContext(gate: Gate, context: GateContext): String {
        return when (gate) {
            is DacsGate -> "dacs_consensus=${context.dacsConsensus}"
            is UserApprovalGate -> "user_approved=${context.userApproved}"
            is ExecutorGate -> "executor=${context.executorId}, action=${context.action}"
            is CostGate -> "cost=${context.estimatedCost}, limit=${context.costLimit}"
            else -> "context=${context.requestId}"
        }
    }

    class ChainBuilder {

        private val gates = mutableListOf<Gate>()
        private var auditSink: GateLogStore? = null

        fun addGate(gate: Gate): ChainBuilder {
            gates.add(gate)
            return this
        }

        fun setAuditSink(sink: GateLogStore): ChainBuilder {
            auditSink = sink
            return this
        }

        fun build(): GateChain {
            // Copies the list, so later addGate calls do not change a built chain.
            return GateChain(gates.toList(), auditSink)
        }
    }

    companion object {

        fun newBuilder(): ChainBuilder = ChainBuilder()

        /**
         * The order is consensus, user approval, executor, then cost. The first gate to deny skips
         * the rest.
         */
        fun create(auditSink: GateLogStore? = null): GateChain {
            val builder = newBuilder()
                .addGate(DacsGate.DEFAULT)
                .addGate(UserApprovalGate.getInstance())
                .addGate(ExecutorGate.DEFAULT)
                .addGate(CostGate.DEFAULT)

            auditSink?.let { builder.setAuditSink(it) }

            return builder.build()
        }

        fun createDacsOnly(auditSink: GateLogStore? = null): GateChain {
            val builder = newBuilder()
                .addGate(DacsGate.DEFAULT)

            auditSink?.let { builder.setAuditSink(it) }

            return builder.build()
        }

        /**
         * No audit sink is set, so nothing is logged.
         */
        fun createAlwaysAllow(): GateChain {
            return newBuilder()
                .addGate(AlwaysAllowGate())
                .build()
        }
    }
}
