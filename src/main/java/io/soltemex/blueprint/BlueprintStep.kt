package io.soltemex.blueprint

import kotlinx.serialization.Serializable

/**
 * Blueprint의 한 단계. params are the step type's string arguments.
 */
@Serializable
data class BlueprintStep(
    val id: String,
    val type: BlueprintStepType,
    val params: Map<String, String> = emptyMap()
)
