/*
 * Looks up "hlw-sec-node-types" in PromptLoader; invoke() just delegates to getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-node-types - 노드 유형별 규칙
 */
internal object HlwSecNodeTypesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-node-types")
    }
}
