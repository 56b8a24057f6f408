package io.soltemex.server.registry

import io.soltemex.knowledge.KnowledgeService

/**
 * Kotlin extension on [ServiceRegistry] — init Knowledge only.
 */
suspend fun ServiceRegistry.initKnowledgeService(knowledge: KnowledgeService) {
    // Only the knowledge service is initialised here; nothing else in the registry changes.
    initKnowledge(knowledge)
}
