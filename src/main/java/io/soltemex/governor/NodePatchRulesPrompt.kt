/*
 * Supplies the "node-patch-rules" prompt from PromptLoader; invoke() only forwards to getPrompt().
 */
package io.soltemex.governor

/**
 * node-patch-rules - 노드 패치 규칙
 */
internal object NodePatchRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("node-patch-rules")
    }
}
