package io.soltemex.governor

/**
 * api-workflow-v2 - API 워크플로우 V2 프롬프트
 */
internal object ApiWorkflowV2Prompt : () -> String {
    override fun invoke(): String = getPrompt()

    fun getPrompt(): String {
        return PromptLoader.getPrompt("api-workflow-v2")
    }
}
