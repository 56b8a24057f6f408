/*
 * Takes a multipart upload for a session the authenticated user owns and extracts text from the
 * file bytes with FileTextExtractor. It returns the file name, byte size, full text length and
 * possibly truncated text. Ownership is checked before the body is received.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.FileTextExtractor

/**
 * 텍스트 파일 업로드 핸들러 — 업로드된 파일에서 텍스트를 추출해 반환한다.
 */
class TextFileUploadHandler {

    /**
     * This is a character cap on the returned text. For example, 60000 extracted characters yield
     * the first 50000 plus a note giving 60000 total.
     */
    private val maxTextLength = 50000

    suspend fun runUpload(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

        if (!ServiceRegistry.sessionManager.isOwnedBy(principal.userId, sessionId)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.error<Map<String, String>>(ApiError("FORBIDDEN", "Not session owner")))
            return
        }

        val multipart = call.receive<MultiPartData>()
        var fileName = "unknown"
        var text = ""
        var fileSize = 0L

        // Each file part overwrites the earlier values, so the last file is the one reported. With
        // no file part, the values stay "unknown", "" and 0.
        multipart.forEachPart { part ->
            when (part) {
                is PartData.FileItem -> {
                    fileName = part.originalFileName ?: "unknown"
                    // The whole file is read into memory, so fileSize counts bytes, not
                    // characters.
                    val bytes = part.streamProvider().readBytes()
                    fileSize = bytes.size.toLong()
                    text = FileTextExtractor.extractTextFromBytes(bytes, fileName)
                }
                else -> {}
            }
            // Every part is disposed after it is handled, whether it is a file or not.
            part.dispose()
        }

        // 텍스트 길이 제한
        val truncated = if (text.length > maxTextLength) {
            text.take(maxTextLength) + "\n\n... (truncated, ${text.length} chars total)"
        } else {
            text
        }

        // textLength is the untruncated length, so a client can tell when truncation happened.
        call.respond(
            ApiResponse.success(
                mapOf(
                    "fileName" to fileName,
                    "fileSize" to fileSize.toString(),
                    "textLength" to text.length.toString(),
                    "text" to truncated
                )
            )
        )
    }
}
