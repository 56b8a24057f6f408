/*
 * Fetches the "context-base" prompt text from PromptLoader; invoke() just delegates to
 * getPrompt().
 */
package io.soltemex.governor

/**
 * 공통 컨텍스트 베이스 프롬프트
 */
internal object ContextBasePrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("context-base")
    }
}
