/*
 * Handles a multipart upload that adds one file to the knowledge base, for callers that pass the
 * admin check. A community limit on the stored document count is checked first, then the request
 * parts are read into memory and the file is written to a temp file for the pipeline's ingestFile.
 * On success, the extracted text is saved as a document record and indexing starts for the
 * returned id. The temp file is deleted once the ingest attempt ends.
 */
package io.soltemex.server.routes

import io.soltemex.server.routes.KnowledgeRoutes.requirePipeline
import io.soltemex.server.routes.KnowledgeRoutes.startIndexing
import io.soltemex.server.routes.KnowledgeRoutes.isAdmin
import io.ktor.http.content.streamProvider
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.store.ContentHasher
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.IngestResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.registry.ServiceRegistry
import java.io.File

internal object KnowledgeIngestHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.handleRequest() {
        if (isAdmin()) {

            // Community knowledge limit check
        val ingestStore = ServiceRegistry.platformStore
        // Without a platform store the count falls back to 0, so the limit check still runs.
        val limitCheck = CommunityLimits.checkKnowledgeLimit(
            currentCount = ingestStore?.countKnowledgeDocuments() ?: 0
        )
        if (!limitCheck.allowed) {
            // The error code and message are taken from the limit result, and the status is fixed
            // at 402.
            call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<Unit>(
                ApiError(
                    code = limitCheck.code,
                    message = limitCheck.message
                )
            ))
            return
        }
            // Ingest file to knowledge base (multipart upload)
        val knowledgeService = requirePipeline() ?: return

        val multipart = call.receiveMultipart()
        var fileName: String? = null
        var fileBytes: ByteArray? = null
        // Scope stays "global" unless a form field named "scope" arrives, and a later field of
        // that name overrides an earlier one.
        var scope = "global"

        // Each file part is read fully into memory, and when several file parts arrive only the
        // last one's name and bytes are kept.
        multipart.forEachPart { part ->
            when (part) {
                is PartData.FileItem -> {
                    fileName = part.originalFileName
                    fileBytes = part.streamProvider().readBytes()
                }
                is PartData.FormItem -> {
                    if (part.name == "scope") {
                        scope = part.value
                    }
                }
                else -> {}
            }
            // Each part is disposed after it is read so its resources are released before the next
            // part.
            part.dispose()
        }

        // A file part with no original file name counts as no file.
        if (fileBytes == null || fileName == null) {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.error<IngestResponse>(
                ApiError(
                    code = "NO_FILE",
                    message = "File is required"
                )
            ))
            return
        }

        // Write to temp file and ingest
        val tempFile = File.createTempFile("knowledge-", "-$fileName")
        try {
            tempFile.writeBytes(fileBytes!!)
            val metadata = mapOf(
                "originalName" to fileName!!,
                "scope" to scope
            )
            val result = knowledgeService.ingestFile(tempFile, metadata)

            // Save to DB
            if (result.success) {
                // Only names ending in ".pdf", in any case, go through extractText, and other
                // files are read as plain text. Any exception leaves the content null instead of
                // failing the request.
                val extractedText = if (fileName!!.lowercase().endsWith(".pdf")) {
                    try { knowledgeService.extractText(tempFile) } catch (_: Exception) { null }
                } else {
                    try { tempFile.readText() } catch (_: Exception) { null }
                }
                val store = ServiceRegistry.platformStore
                store?.saveKnowledgeDocument(KnowledgeDocument(
                    documentId = result.documentId,
                    scope = scope,
                    title = fileName!!,
                    content = extractedText,
                    contentHash = ContentHasher.hash((extractedText ?: "").take(10000)),
                    chunkCount = result.chunkCount,
                    contentSize = extractedText?.length ?: 0
                ))
                // Indexing starts after the save call, even when no store was available to save
                // the record.
                startIndexing(result.documentId)
            }

            if (result.success) {
                call.respond(HttpStatusCode.Created, ApiResponse.success(
                    IngestResponse(
                        documentId = result.documentId,
                        fileName = fileName!!,
                        chunkCount = result.chunkCount,
                        success = true
                    )
                ))
            } else {
                // A failed result with no error text gets a generic message.
                val errMsg = result.error ?: "Ingestion failed"
                call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<IngestResponse>(
                    ApiError("INGEST_FAILED", errMsg)
                ))
            }
        } finally {
            // The delete runs in finally, so the temp file is removed even when ingestion or
            // responding throws.
            tempFile.delete()
        }
        }
    }
}
