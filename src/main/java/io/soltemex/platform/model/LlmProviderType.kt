package io.soltemex.platform.model

/**
 * LLM Provider 종류
 */
enum class LlmProviderType {
    /**
     * valueOf() matches these exact names, so renaming one breaks parsing of stored strings.
     */
    OPENAI, ANTHROPIC, GOOGLE, OLLAMA, CUSTOM
}
