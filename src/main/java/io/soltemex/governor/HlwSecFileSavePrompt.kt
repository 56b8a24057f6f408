/*
 * Returns the "hlw-sec-file-save" prompt via PromptLoader; invoke() simply forwards to
 * getPrompt().
 */
package io.soltemex.governor

/**
 * hlw-sec-file-save - 파일 저장 규칙
 */
internal object HlwSecFileSavePrompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("hlw-sec-file-save")
    }
}
