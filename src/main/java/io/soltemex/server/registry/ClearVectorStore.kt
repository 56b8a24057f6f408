package io.soltemex.server.registry

import io.soltemex.knowledge.vector.InMemoryVectorStore

/**
 * Kotlin extension — clear the underlying vector store.
 */
suspend fun ServiceRegistry.clearVectorStore(store: InMemoryVectorStore) {
    // Clears only the store passed in; the registry receiver itself is unused.
    store.clear()
}
