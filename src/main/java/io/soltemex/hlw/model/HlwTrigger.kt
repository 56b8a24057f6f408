package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * 워크플로우 트리거.
 */
@Serializable
data class HlwTrigger(
    val type: HlwTriggerType = HlwTriggerType.MANUAL
)
