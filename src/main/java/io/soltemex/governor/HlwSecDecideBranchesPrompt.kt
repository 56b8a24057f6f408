/*
 * Supplies the "hlw-sec-decide-branches" prompt from PromptLoader; calling the object as a
 * function delegates to getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-decide-branches - DECIDE branches 구조 규칙
 */
internal object HlwSecDecideBranchesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-decide-branches")
    }
}
