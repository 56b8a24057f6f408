package io.soltemex.governor

/**
 * Pending intervention request awaiting user decision.
 */
data class PendingIntervention(
    val message: String,
    val type: ChangeAction
)
