package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Task Summary DTO — 세션 안의 한 태스크 슬롯 요약.
 */
@Serializable
data class TaskSummaryDto(
    val id: String,
    val label: String,
    val status: String,
    val taskType: String? = null,
    val taskTypeDisplayName: String? = null,
    val targetPath: String? = null,
    val hasTargetPath: Boolean = false,
    val isRisky: Boolean = false,
    val filledSlots: Int = 0,
    val totalSlots: Int = 0,
    val historySize: Int = 0,
    val createdAt: Long,
    val slotValues: Map<String, String> = emptyMap()
)
