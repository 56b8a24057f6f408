/*
 * Serves a batch document ingest request through a fixed chain of gates: the admin role check,
 * then the community edition batch access check, then the knowledge pipeline lookup, and only then
 * the request body is read. Each requested document becomes an IngestDocument, and the whole list
 * goes to the pipeline in a single ingestBatch call. The batch counts and the per-document results
 * are copied into a 201 response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.knowledge.IngestDocument
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.BatchIngestRequest
import io.soltemex.server.dto.knowledge.BatchIngestResponse
import io.soltemex.server.dto.knowledge.IngestResponse

/**
 * 배치 적재 핸들러
 *
 * WHY: 여러 문서를 한 번에 적재한다.
 *
 * ⚠️ 커뮤니티 에디션 제한: ADMIN 역할 + CommunityLimits.checkBatchUploadAccess() 통과 필요
 * (통과하지 못하면 402 Payment Required 응답)
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.ingestBatchHandler() {
    val call = this.context
    val pipelineContext = this

    // A null result from requireAdmin ends the handler here, before the quota check or the request
    // body is read.
    if (pipelineContext.requireAdmin() == null) return

    // ═══════════════════════════════════════════════════════════════════════════
    // 커뮤니티 에디션 제한: 배치 적재 접근 확인 (checkBatchUploadAccess)
    // ═══════════════════════════════════════════════════════════════════════════
    val batchAccess = CommunityLimits.checkBatchUploadAccess()
    // A denied check answers 402 with the limit's own code and message and returns before the
    // pipeline or the request body is touched.
    if (!batchAccess.allowed) {
        call.respond(
            HttpStatusCode.PaymentRequired,
            ApiResponse.error(ApiError(batchAccess.code, batchAccess.message))
        )
        return
    }

    // with(KnowledgeRoutes) brings requirePipeline into scope, and a null pipeline ends the
    // handler before the request body is read.
    val kb = with(KnowledgeRoutes) { pipelineContext.requirePipeline() } ?: return

    val req = call.receive<BatchIngestRequest>()

    // A document without a documentId gets a new random UUID string, so sending the same id-less
    // document twice stores it under two different ids.
    val docs = req.documents.map { doc ->
        IngestDocument(
            id = doc.documentId ?: java.util.UUID.randomUUID().toString(),
            content = doc.content,
            title = doc.title,
            metadata = doc.metadata
        )
    }

    val batchResult = kb.ingestBatch(docs)

    // The status is always 201 once ingestBatch returns, even when some documents failed, so
    // callers must read failed and each result's success and error fields.
    call.respond(
        HttpStatusCode.Created,
        ApiResponse.success(
            BatchIngestResponse(
                succeeded = batchResult.succeeded,
                failed = batchResult.failed,
                total = batchResult.total,
                results = batchResult.results.map { result ->
                    IngestResponse(
                        documentId = result.documentId,
                        chunkCount = result.chunkCount,
                        success = result.success,
                        error = result.error
                    )
                }
            )
        )
    )
}
