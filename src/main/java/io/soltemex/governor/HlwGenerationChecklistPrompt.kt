/*
 * Supplies the "hlw-generation-checklist" prompt from PromptLoader, usable as a plain () -> String
 * via invoke().
 */
package io.soltemex.governor

/**
 * hlw-generation-checklist - HLW 생성 체크리스트
 */
internal object HlwGenerationChecklistPrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-generation-checklist")
    }
}
