/*
 * Returns PromptLoader's "hlw-pagination-rules" text; as a () -> String, invoke() forwards to
 * getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-pagination-rules - 페이지네이션 규칙
 */
internal object HlwPaginationRulesPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-pagination-rules")
    }
}
