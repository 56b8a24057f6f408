/*
 * Assigns each stored knowledge document a summary, a category id and comma-separated tags, either
 * by asking an LLM or by a local fallback, and writes them back through KnowledgeStore. indexAll
 * runs the listed documents through indexDocument one at a time, then refreshes category document
 * counts once at the end. indexDocument uses the LLM path only when a provider is set and the
 * content is non-blank. If that path throws, it retries with the fallback, which files the
 * document under "uncategorized" and creates that category when it is missing. LLM replies are
 * parsed with regexes, so only flat string fields are read.
 */
package io.soltemex.knowledge

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.GovernorPrompt
import io.soltemex.platform.store.KnowledgeStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Document Indexer — LLM 기반 문서 분석 파이프라인
 *
 * - KnowledgeDocument를 LLM으로 분석하여 자동 분류/요약
 * - 기존 카테고리에 매칭하거나 새 카테고리 제안
 * - tags, summary 추출
 *
 * LLM 없이도 fallback 기본 분류 지원
 */
class DocumentIndexer(
    private val knowledgeStore: KnowledgeStore,
    private val llmProvider: LlmProvider? = null,
    private val defaultModel: String? = null
) {
    companion object {
        /**
         * Only this many leading characters of the content go into the prompt. The stored
         * contentSize still counts the full text.
         */
        const val CONTENT_SNIPPET_LIMIT = 2000
        const val UNCATEGORIZED = "uncategorized"
        /**
         * Caps fallback tags and is substituted into the prompt. Tags returned by the LLM are not
         * cut to this count.
         */
        const val MAX_TAGS = 5
    }

    /**
     * 분류 결과
     */
    data class IndexResult(
        val documentId: String,
        val summary: String?,
        val categoryId: String?,
        val tags: String?,
        val contentSize: Int,
        val success: Boolean,
        val error: String? = null
    )

    /**
     * 단일 문서 분석 및 분류
     */
    suspend fun indexDocument(documentId: String): IndexResult {
        val doc = knowledgeStore.findDocument(documentId)
            ?: return IndexResult(documentId, null, null, null, 0, false, "Document not found")

        /**
         * A null content counts as size 0.
         */
        val contentSize = doc.content?.length ?: 0

        try {
            // A null provider or blank content goes straight to the fallback without any LLM call.
            val (summary, categoryId, tags) = if (llmProvider != null && !doc.content.isNullOrBlank()) {
                analyzeWithLlm(doc)
            } else {
                fallbackAnalyze(doc)
            }

            knowledgeStore.updateDocumentIndexInfo(
                documentId = documentId,
                categoryId = categoryId,
                summary = summary,
                contentSize = contentSize,
                tags = tags
            )

            return IndexResult(
                documentId = documentId,
                summary = summary,
                categoryId = categoryId,
                tags = tags,
                contentSize = contentSize,
                success = true
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not treated as an LLM failure and hidden
            // by the fallback.
            throw e
        } catch (e: Exception) {
            // LLM 실패 시 fallback
            return try {
                // Also reached when the store update on the LLM path throws, not only the LLM
                // call. The result is still success=true, with the first cause kept in error.
                val (summary, categoryId, tags) = fallbackAnalyze(doc)
                knowledgeStore.updateDocumentIndexInfo(documentId, categoryId, summary, contentSize, tags)
                IndexResult(documentId, summary, categoryId, tags, contentSize, true, "LLM failed, used fallback: ${e.message}")
            } catch (e2: Exception) {
                IndexResult(documentId, null, null, null, contentSize, false, e2.message)
            }
        }
    }

    /**
     * 전체 문서 분석
     */
    suspend fun indexAll(scope: String? = null): List<IndexResult> {
        val docs = knowledgeStore.listDocuments(scope = scope)
        val results = mutableListOf<IndexResult>()

        for (doc in docs) {
            results.add(indexDocument(doc.documentId))
        }

        // Runs once after the loop, so calling indexDocument alone leaves the category counts
        // unchanged.
        knowledgeStore.updateAllCategoryDocCounts()

        return results
    }

    /**
     * LLM 기반 분석
     *
     * KIB_ANALYZE_PROMPT의 4개 변수(%DOC_TITLE%, %CONTENT_SNIPPET%, %CATEGORY_LIST%, %MAX_TAGS%)를
     * replace()로 명시적 치환한다.
     */
    private suspend fun analyzeWithLlm(doc: KnowledgeDocument): Triple<String?, String?, String?> {
        val content = doc.content ?: return Triple(null, null, null)
        val contentSnippet = content.take(CONTENT_SNIPPET_LIMIT)

        val categories = knowledgeStore.listCategories()
        // With no categories, the list is replaced by an instruction asking the model to propose a
        // new one.
        val categoryList = if (categories.isNotEmpty()) {
            categories.joinToString("\n") { "- ${it.categoryId}: ${it.name}" }
        } else {
            "(없음 — 새 카테고리를 제안하라)"
        }

        // Governor 프롬프트 로드 + 4개 변수 치환
        val prompt = GovernorPrompt.load("knowledge-sections", "KIB_ANALYZE_PROMPT")
            .replace("%DOC_TITLE%", doc.title)
            .replace("%CONTENT_SNIPPET%", contentSnippet)
            .replace("%CATEGORY_LIST%", categoryList)
            .replace("%MAX_TAGS%", MAX_TAGS.toString())

        // The model is "sonnet" when no defaultModel is given. The 300-token limit keeps the reply
        // to a short JSON object.
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            model = defaultModel ?: "sonnet",
            maxTokens = 300,
            systemPrompt = "You are a document classifier. Return only valid JSON. No markdown fences."
        )

        // Only reached from indexDocument after its llmProvider null check.
        val response = llmProvider!!.call(request)
        val json = extractJson(response.content)

        val summary = extractField(json, "summary")
        val categoryId = extractField(json, "category_id")
        val newCategoryName = extractField(json, "category_name")
        val newCategorySummary = extractField(json, "category_summary")
        // Tags are read as one quoted string, so a JSON array value does not match and yields
        // null.
        val tags = extractField(json, "tags")

        // 새 카테고리 제안이면 자동 생성
        if (!categoryId.isNullOrBlank() && categories.none { it.categoryId == categoryId }) {
            knowledgeStore.createCategory(KnowledgeCategory(
                categoryId = categoryId,
                scope = doc.scope,
                name = newCategoryName ?: categoryId,
                summary = newCategorySummary ?: "LLM 자동 생성 카테고리"
            ))
        }

        return Triple(summary, categoryId, tags)
    }

    /**
     * Fallback 분석 (LLM 없이)
     */
    private fun fallbackAnalyze(doc: KnowledgeDocument): Triple<String?, String?, String?> {
        // Takes the first non-blank trimmed line, cut to 200 characters. For example, "\n  Intro
        // text\nmore" gives "Intro text".
        val summary = doc.content?.let { content ->
            content.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .firstOrNull()
                ?.take(200)
        }

        val categoryId = UNCATEGORIZED
        ensureUncategory(doc.scope)

        // For example, the title "api_design-notes.v2" splits into api, design, notes and v2.
        // Dropping parts of two characters or fewer gives "api,design,notes". An all-short title
        // gives null.
        val tags = doc.title
            .split(Regex("[\\s_\\-./]+"))
            .filter { it.length > 2 }
            .take(MAX_TAGS)
            .joinToString(",")
            .ifBlank { null }

        return Triple(summary, categoryId, tags)
    }

    private fun ensureUncategory(scope: String) {
        // The lookup is by id only. The given scope matters only when the category is first
        // created.
        if (knowledgeStore.findCategory(UNCATEGORIZED) == null) {
            knowledgeStore.createCategory(KnowledgeCategory(
                categoryId = UNCATEGORIZED,
                scope = scope,
                name = "미분류",
                summary = "자동 분류되지 않은 문서"
            ))
        }
    }

    /**
     * Tries a fenced block first, then the first brace pair with no nested braces. If neither
     * matches, it returns the whole reply unchanged.
     */
    private fun extractJson(content: String): String {
        // 먼저 ```json ... ``` fenced 블록 내부의 JSON을 찾기 (멀티라인 포함)
        val fencedPattern = """```(?:json)?\s*\n?(\{.*?})\s*```""".toRegex(RegexOption.DOT_MATCHES_ALL)
        val fencedMatch = fencedPattern.find(content)
        if (fencedMatch != null) return fencedMatch.groupValues[1]

        // 중첩 괄호 없는 JSON 객체 매칭
        val jsonPattern = """\{[^{}]*}""".toRegex(RegexOption.DOT_MATCHES_ALL)
        val match = jsonPattern.find(content)
        return match?.value ?: content
    }

    private fun extractField(json: String, field: String): String? {
        // Matches only quoted values and stops at the first quote, so numbers or nulls give no
        // match. A blank value becomes null.
        val pattern = """"$field"\s*:\s*"([^"]*?)"""".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.ifBlank { null }
    }
}
