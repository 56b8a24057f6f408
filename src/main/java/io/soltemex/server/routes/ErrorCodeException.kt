package io.soltemex.server.routes

/**
 * Exception with error code for structured error responses
 */
class ErrorCodeException(
    val code: String,
    override val message: String
) : Exception(message)
