package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

/**
 * A name with no registry entry gives null through the safe call.
 */
object FindWorkflow {

    /**
     * Get a workflow by name. Returns null if not found.
     */
    fun findWorkflow(name: String): HlwWorkflow? = ServiceRegistry.getWorkflowEntry(name)?.workflow
}
