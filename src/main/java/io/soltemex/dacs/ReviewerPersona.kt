/*
 * Defines the REVIEWER-role LLM persona by supplying its role, system prompt and perspective to
 * the base class.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.PromptLoader

/**
 * # ReviewerPersona
 *
 * REVIEWER 역할의 LLM Persona. 프롬프트는 PromptLoader에서 읽는다.
 */
class ReviewerPersona(
    provider: LlmProvider,
    model: String? = null,
    maxTokens: Int = 1000
) : AbstractLlmPerspective(provider, model, maxTokens) {

    override val role = PersonaRole.REVIEWER

    /**
     * Prompts are read by key at construction and stay fixed for each instance.
     */
    override val systemPrompt: String = PromptLoader.getPrompt("dacs-reviewer-system")

    override val perspective: String = PromptLoader.getPrompt("dacs-reviewer-perspective")

}
