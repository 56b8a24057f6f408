package io.soltemex.execution.impl

/**
 * 비전 입력으로 보낼 이미지 (또는 PDF).
 */
class LlmImage(
    val data: ByteArray,
    val mimeType: String,
    val fileName: String? = null
)
