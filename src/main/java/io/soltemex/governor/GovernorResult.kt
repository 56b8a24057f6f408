/*
 * Closed set of governor outcomes: a created blueprint, a denial with reason and spec id, or a
 * failure.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint

sealed class GovernorResult {
    data class BlueprintCreated(val blueprint: Blueprint) : GovernorResult()
    data class Denied(val reason: String, val specId: String) : GovernorResult()
    data class Failed(val error: String) : GovernorResult()
}
