package io.soltemex.hlw.runner

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.GovernorPrompt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pline JSON → Python 코드 변환기 (LLM 1회 호출).
 *
 * Pline JSON을 LLM에게 전달하여 Python 코드를 생성한다.
 * 프롬프트 섹션은 [GovernorPrompt] 의 `pline-converter-sections` 카테고리에서 읽어온다.
 */
class LlmPlineConverter(
  private val provider: LlmProvider,
  private val model: String = provider.defaultModel
) {

  /**
   * Pline JSON → Python 코드 변환.
   *
   * @param plineJson Pline JSON 문자열
   * @param workflowName 워크플로 이름
   * @param plugins 사용 가능한 플러그인 목록. null 또는 공백이면 섹션 생략.
   * @param workOrder 작업 지시 원문. null 또는 공백이면 섹션 생략.
   * @param endpoints ApiPreProber 결과. null 이거나 비어 있으면 섹션 생략.
   * @param extra 추가 프롬프트 텍스트. null 또는 공백이면 섹션 생략.
   * @return Python 코드 문자열, 추출 실패 시 null
   */
  suspend fun convert(
    plineJson: String,
    workflowName: String,
    plugins: String? = null,
    workOrder: String? = null,
    endpoints: ApiPreProber.ProbeResult? = null,
    extra: String? = null
  ): String? {
    val systemPrompt = buildSystemPrompt(plugins)
    val userPrompt = buildUserPrompt(
      plineJson = plineJson,
      workflowName = workflowName,
      workOrder = workOrder,
      endpoints = endpoints,
      extra = extra
    )

    // System sections and user text are sent together in one prompt. Only the role section goes in
    // systemRole.
    val request = LlmRequest(
      action = LlmAction.COMPLETE,
      prompt = "$systemPrompt\n\n$userPrompt",
      model = model,
      maxTokens = 16000,
      systemPrompt = GovernorPrompt.getSection("pline-converter-sections", "PC_SYSTEM_ROLE")
    )

    val response = provider.call(request)
    return extractPython(response.content)
  }

  private fun buildSystemPrompt(plugins: String?): String {
    val sb = StringBuilder()

    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_TITLE"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_IMPORT_RULES"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_NODE_CONVERSION_RULES"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_API_RESPONSE_FORMAT"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_MANDATORY_RULES"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_TRANSFORM_RULES"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_DECIDE_RULES"))
    sb.appendLine()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_EXTERNAL_LIBRARIES"))

    // The heading is written only with non-blank plugin text, so blank input leaves no empty
    // section.
    if (!plugins.isNullOrBlank()) {
      sb.appendLine()
      sb.appendLine("## 사용 가능한 플러그인")
      sb.appendLine(plugins)
    }

    return sb.toString()
  }

  private fun buildUserPrompt(
    plineJson: String,
    workflowName: String,
    workOrder: String? = null,
    endpoints: ApiPreProber.ProbeResult? = null,
    extra: String? = null
  ): String {
    val sb = StringBuilder()
    sb.appendLine(GovernorPrompt.getSection("pline-converter-sections", "PC_USER_PROMPT_HEADER"))
    sb.appendLine()
    sb.appendLine("워크플로우 이름: $workflowName")
    sb.appendLine()

    // 작업 지시 원문 (최대 16000자)
    if (!workOrder.isNullOrBlank()) {
      sb.appendLine(
        GovernorPrompt.getSection(
          "pline-converter-sections", "PC_USER_PROMPT_WORKORDER_HEADER"
        )
      )
      sb.appendLine(workOrder.take(16000))
      sb.appendLine()
    }

    // Pline JSON 본체 — script_b64 필드 값은 LLM 입력에서 자리표시 문자열로 대체 (최대 32000자).
    sb.appendLine("```json")
    // Stripping runs before the 32000-character cut, so the limit counts the reduced JSON. The cut
    // may still leave the JSON syntactically incomplete.
    sb.appendLine(stripScriptPayloads(plineJson).take(32000))
    sb.appendLine("```")
    sb.appendLine()

    // ApiPreProber 결과
    if (endpoints != null && endpoints.endpoints.isNotEmpty()) {
      sb.appendLine()
      sb.appendLine(ApiPreProber.formatResult(endpoints))
    }

    // 추가 프롬프트 텍스트
    if (!extra.isNullOrBlank()) {
      sb.appendLine()
      sb.appendLine(extra)
    }

    sb.appendLine(
      GovernorPrompt.getSection("pline-converter-sections", "PC_USER_PROMPT_FOOTER")
    )

    return sb.toString()
  }

  /**
   * Pline JSON 안의 모든 `script_b64` 필드 값을 자리표시 문자열로 대체.
   *
   * - 파싱 등에 실패하면 원문 그대로 반환
   * - 알고리즘: 재귀적으로 모든 객체를 순회하며 `script_b64` 키의 값을 대체.
   * - 결과는 pretty print 포맷으로 재직렬화
   */
  private fun stripScriptPayloads(plineJson: String): String {
    // On any parse or encode failure, the raw text is returned with its script_b64 values intact.
    return try {
      val parsed = Json.parseToJsonElement(plineJson)
      val stripped = stripScriptFields(parsed)
      val prettyJson = Json {
        prettyPrint = true
        prettyPrintIndent = "  "
      }
      prettyJson.encodeToString(JsonElement.serializer(), stripped)
    } catch (e: Exception) {
      // 실패 — 원문 그대로 반환
      plineJson
    }
  }

  /**
   * 재귀적으로 [JsonObject] / [JsonArray] 트리를 순회하며 `script_b64` 키의 값을 자리표시 문자열로 대체.
   * 기타 타입은 그대로 반환.
   */
  private fun stripScriptFields(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(
      element.mapValues { (key, value) ->
        if (key == "script_b64") {
          // The whole value is replaced whatever its type, so nothing beneath a script_b64 key is
          // visited.
          JsonPrimitive("[stripped — use node description instead]")
        } else {
          stripScriptFields(value)
        }
      }
    )
    is JsonArray -> JsonArray(element.map { stripScriptFields(it) })
    else -> element
  }

  companion object {
    /**
     * LLM 응답에서 Python 코드만 추출.
     *
     * 처리 순서:
     * 1. ```python ... ``` 블록 추출
     * 2. ``` ... ``` 블록 추출
     * 3. from/import/# 으로 시작하면 그대로 사용
     * 4. 실패 시 null
     */
    fun extractPython(response: String): String? {
      // The lazy match stops at the first closing fence, so only the first python block is
      // returned. Both fences must sit on their own lines, so a block written on one line does not
      // match.
      val pythonRegex = Regex("```python\\s*\\n([\\s\\S]*?)\\n```")
      val pythonMatch = pythonRegex.find(response)
      if (pythonMatch != null) {
        return pythonMatch.groupValues[1].trim()
      }

      // This runs only when no python block exists. Only whitespace may follow the opening fence,
      // so a block tagged with another language is skipped here.
      val codeRegex = Regex("```\\s*\\n([\\s\\S]*?)\\n```")
      val codeMatch = codeRegex.find(response)
      if (codeMatch != null) {
        return codeMatch.groupValues[1].trim()
      }

      val trimmed = response.trim()
      // Unfenced text is accepted only with these prefixes, so a reply that opens with prose
      // returns null.
      if (trimmed.startsWith("from ") || trimmed.startsWith("import ") || trimmed.startsWith("#")) {
        return trimmed
      }

      return null
    }
  }
}
