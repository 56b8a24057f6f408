/*
 * Looks up "project-generation" in PromptLoader; the object works as a () -> String through
 * invoke().
 */
package io.soltemex.governor

/**
 * project-generation - 프로젝트 생성 규칙
 */
internal object ProjectGenerationPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("project-generation")
    }
}
