package io.soltemex.knowledge

import java.util.UUID

/**
 * KnowledgeService.ingest에 넣는 문서. id becomes the sourceId of every chunk stored for it.
 */
data class IngestDocument(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val title: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
