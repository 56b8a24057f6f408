/*
 * Reports the size of the knowledge collection: the entry count and vector store id from the
 * pipeline, plus whether embeddings are ready and, only then, the model name.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.knowledge.SizeResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Knowledge 크기 조회
 */
internal class KnowledgeSizeHandler {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>, request: Unit) {
        // The KnowledgeRoutes receiver gives access to requirePipeline, and a null result ends the
        // handler here.
        val knowledge = with(KnowledgeRoutes) { context.requirePipeline() } ?: return

        val count = knowledge.count()
        val collection = knowledge.vectorStore.storeId

        context.context.respond(
            ApiResponse.success(
                SizeResponse(
                    count = count,
                    collection = collection,
                    embeddingReady = ServiceRegistry.isEmbeddingReady(),
                    embeddingModel = if (ServiceRegistry.isEmbeddingReady()) {
                        // The model is only reported when embeddings are ready; otherwise
                        // embeddingModel is null.
                        ServiceRegistry.embeddingModel
                    } else null
                )
            )
        )
    }
}
