package io.soltemex.server.registry

import io.soltemex.memory.MemoryManager

/**
 * Kotlin extension — sync Memory and return the resulting count.
 */
suspend fun ServiceRegistry.syncMemoryToVectorStore(memory: MemoryManager): Int =
    memory.syncToVectorStore()
