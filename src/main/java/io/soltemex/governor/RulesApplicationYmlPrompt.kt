/*
 * Fetches the "rules-application-yml" prompt from PromptLoader; invoking the object is equivalent
 * to calling getPrompt().
 */
package io.soltemex.governor

/**
 * rules-application-yml - application.yml 생성 규칙
 */
internal object RulesApplicationYmlPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("rules-application-yml")
    }
}
