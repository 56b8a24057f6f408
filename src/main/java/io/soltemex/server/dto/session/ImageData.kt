package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Chat 첨부 파일 (Base64). 이미지·PDF는 비전 입력으로, 그 외 문서는 텍스트 추출로 간다.
 */
@Serializable
data class ImageData(
    val base64: String,
    val mimeType: String,
    val fileName: String? = null
)
