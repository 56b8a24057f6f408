package io.soltemex.server.registry

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.hlw.runner.HlwRunner

/**
 * Returns the registry's runner for this provider; null means none is held.
 */
object CreateRunner {

    /**
     * Get a runner instance for the given provider, or null.
     */
    fun createRunner(provider: LlmProvider): HlwRunner? = ServiceRegistry.runnerFor(provider)
}
