package io.soltemex.knowledge.embedding

/**
 * 임베딩 API 오류 (HTTP 오류, 응답 형식 오류).
 */
class EmbeddingException(message: String, cause: Throwable? = null) : Exception(message, cause)
