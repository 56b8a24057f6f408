package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * DB 에 문서를 먼저 저장하고 인덱싱은 비동기로 하는 대량 가져오기 요청
 */
@Serializable
data class BulkImportRequest(
    val documents: List<BulkImportDocument>
)
