package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 웹훅 트리거 — data 는 워크플로우 입력, source 는 호출한 시스템 이름.
 */
@Serializable
data class WebhookTriggerRequest(
    val data: Map<String, String> = emptyMap(),
    val source: String? = null
)
