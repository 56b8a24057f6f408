package io.soltemex.gate

import java.io.IOException

/**
 * Implementations return Allow or Deny. GateChain stops at the first Deny.
 */
interface Gate {

    val gateId: String

    val displayName: String

    @Throws(IOException::class)
    fun evaluate(context: GateContext): GateDecision
}
