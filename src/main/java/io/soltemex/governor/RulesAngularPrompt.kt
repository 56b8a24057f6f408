/*
 * Returns the "rules-angular" prompt from PromptLoader; invoke() simply delegates to getPrompt().
 */
package io.soltemex.governor

/**
 * rules-angular - Angular 생성 규칙
 */
internal object RulesAngularPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("rules-angular")
    }
}
