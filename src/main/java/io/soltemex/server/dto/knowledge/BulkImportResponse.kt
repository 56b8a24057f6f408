package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 대량 가져오기 결과
 */
@Serializable
data class BulkImportResponse(
    val total: Int,
    val stored: Int,
    val errors: Int,
    val asyncIndexing: Boolean,
    val message: String
)
