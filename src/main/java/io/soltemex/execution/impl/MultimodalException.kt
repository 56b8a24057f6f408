package io.soltemex.execution.impl

/**
 * MultimodalProvider 처리 실패.
 */
class MultimodalException(message: String, cause: Throwable? = null) : Exception(message, cause)
