/*
 * Defines the architect reviewer. It is an LLM perspective whose system prompt and perspective
 * text come from the prompt store.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.PromptLoader

/**
 * 설계자 페르소나
 */
class ArchitectPersona(
    provider: LlmProvider,
    model: String? = null,
    maxTokens: Int = 1000
) : AbstractLlmPerspective(provider, model, maxTokens) {

    override val role = PersonaRole.ARCHITECT

    /**
     * Both prompts are read once, when the instance is constructed.
     */
    override val systemPrompt: String = PromptLoader.getPrompt("dacs-architect-system")

    override val perspective: String = PromptLoader.getPrompt("dacs-architect-perspective")
}
