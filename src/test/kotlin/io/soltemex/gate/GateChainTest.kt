/*
 * Checks the standard four-gate chain (DACS consensus, user approval, executor, cost) and chains
 * put together with the builder. An approved context passes every gate and each gate's input
 * summary is written to the log store. A denial stops the chain at the first gate that denies, so
 * the number of results shows that gate's position.
 */
package io.soltemex.gate

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GateChainTest {

    /**
     * The estimated cost equals the limit exactly, so a pass shows that a cost equal to the limit
     * is allowed.
     */
    private val approved = GateContext(
        requestId = "r-ok", dacsConsensus = "YES", userApproved = true,
        executorId = "swissknife", action = "SHELL", estimatedCost = 5.0, costLimit = 5.0
    )

    @Test
    fun `an approved request passes every gate of the standard chain and each gate is logged`() {
        val log = InMemoryGateLogStore()
        val result = GateChain.create(log).evaluate(approved)
        assertTrue(result.isAllowed)
        assertNull(result.stoppedAt)
        // All four gates of the standard chain allowed the request.
        assertEquals(4, result.countAllowed())
        assertEquals(
            listOf("dacs_consensus=YES", "user_approved=true", "executor=swissknife, action=SHELL", "cost=5.0, limit=5.0"),
            log.findByRequestId("r-ok").map { it.inputSummary }
        )
    }

    @Test
    fun `the first denying gate stops the chain with its code`() {
        // Reduces a result to where the chain stopped, the deny code and how many gates ran; that
        // count is the position of the denying gate.
        fun denied(context: GateContext, chain: GateChain = GateChain.create()) =
            chain.evaluate(context).let { Triple(it.stoppedAt, (it.finalResult as? GateDecision.Deny)?.code, it.allResults.size) }

        val log = InMemoryGateLogStore()
        assertEquals(Triple("gate-dacs", "CONSENSUS_REVISION", 1), denied(approved.copy(requestId = "r1", dacsConsensus = "REVISION"), GateChain.create(log)))
        // A denial is logged too, and only the one gate that ran appears in the log.
        assertEquals(listOf("DENY"), log.findByRequestId("r1").map { it.result })
        // Consensus is matched case-sensitively: "yes" is INVALID_CONSENSUS, not YES.
        assertEquals(Triple("gate-dacs", "INVALID_CONSENSUS", 1), denied(approved.copy(dacsConsensus = "yes")))
        // A null approval flag is denied as missing information, not treated as false.
        assertEquals(Triple("gate-user-approval", "NO_APPROVAL_INFO", 2), denied(approved.copy(userApproved = null)))
        // An action of only spaces counts as no action.
        assertEquals(Triple("gate-executor", "NO_ACTION", 3), denied(approved.copy(action = " ")))
        // 5.01 exceeds the 5.0 limit by one cent and is denied.
        assertEquals(Triple("gate-cost", "COST_EXCEEDED", 4), denied(approved.copy(estimatedCost = 5.01)))

        // A chain holding only an executor gate whose allowed set excludes "swissknife" denies at
        // its first and only gate.
        val restricted = GateChain.newBuilder().addGate(ExecutorGate(allowedExecutors = setOf("plugin:mail"))).build()
        assertEquals(Triple("gate-executor", "EXECUTOR_NOT_ALLOWED", 1), denied(approved, restricted))
        // An empty chain still returns a final result, attributed to the gate id "empty-chain".
        assertEquals("empty-chain", GateChain.newBuilder().build().evaluate(approved).finalResult.gateId)
    }
}
