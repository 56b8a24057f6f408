package io.soltemex.governor.tools

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.KnowledgeSelector
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.hlw.runner.HlwRunner2
import io.soltemex.hlw.store.WorkflowStore
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.store.PlatformStore
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each tool checks its own store for null and returns an error result instead of throwing.
 */
class ToolDefinition2 {
    private val runner: HlwRunner2? = null

    private val workflowStore: WorkflowStore? = null

    private val knowledgeStore: KnowledgeSelector? = null

    private val knowledgeId: Long? = null

    // PlatformStore (문서 메타데이터 조회 — TE 경로)
    private val platformStore: PlatformStore? = null

    private lateinit var routine: RoutineRunner

    private val contentCallback: ((String) -> Unit)? = null

    companion object {
        private const val maxContentLength = 60000

        private const val defaultTimeoutMillis = 30000L
    }

    /**
     * 문서 본문 읽기 — document_ids만 지원.
     * document_ids → KnowledgeSelector.renderDocuments(ids) → 전체 본문 반환.
     */
    private fun readKnowledgeDocuments(args: JsonObject): ToolResult {
        if (knowledgeStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        // A JSON null gives null here, which leads to the required-parameter error. An object or
        // array value makes jsonPrimitive throw.
        val documentIdsStr = args["document_ids"]?.jsonPrimitive?.contentOrNull

        return if (documentIdsStr != null) {
            // document_ids 경로: 전체 본문 반환
            val ids = documentIdsStr.split(",").map { it.trim() }.filter { it.isNotBlank() }
            if (ids.isEmpty()) {
                return ToolResult("ERROR: document_ids is empty.", isError = true)
            }
            // The callback gets the full rendered text, and only the returned result is cut to
            // maxContentLength. A 75,000-char render reaches the callback whole but returns its
            // first 60,000 chars.
            val rendered = knowledgeStore.renderDocuments(ids)
            if (rendered.isBlank()) {
                ToolResult("Specified documents not found: $documentIdsStr", isError = true)
            } else {
                // Integer division of the character count, not bytes, so 1,500 chars logs as 1KB
                // and anything under 1,024 logs as 0KB.
                println("[KNOWLEDGE-TOOL] Read: ${ids.size} docs, ${rendered.length / 1024}KB")
                contentCallback?.invoke(rendered)
                ToolResult(rendered.take(maxContentLength))
            }
        } else {
            ToolResult("ERROR: 'document_ids' parameter required", isError = true)
        }
    }

    /**
     * DB 기반 지식 탐색 — 카테고리 브라우징 / 문서 목록.
     * browse_knowledge(level=categories): 카테고리 목록 (커버율)
     * browse_knowledge(level=documents, category_id=...): 카테고리 내 문서 목록 (범위)
     */
    private fun browseKnowledge(args: JsonObject): ToolResult {
        if (knowledgeStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val level = args["level"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'level' parameter required (categories | documents)", isError = true)

        val filter = args["filter"]?.jsonPrimitive?.contentOrNull
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull

        return when (level) {
            // Step 1: 카테고리 목록 (커버율)
            "categories" -> {
                val categories = knowledgeStore.findCategories()
                if (categories.isEmpty()) {
                    // No categories is reported as a normal result, not an error.
                    return ToolResult("No registered categories. Use knowledge_list.")
                }

                // filter: 카테고리명/요약/ID에서 매칭
                val filtered = if (!filter.isNullOrBlank()) {
                    categories.filter { cat ->
                        cat.name.contains(filter, ignoreCase = true) ||
                        cat.summary.contains(filter, ignoreCase = true) ||
                        cat.categoryId.contains(filter, ignoreCase = true)
                    }
                } else {
                    categories
                }

                val body = knowledgeStore.renderCategoryIndex(filtered)
                println("[KNOWLEDGE-TOOL] Browse categories: ${filtered.size}/${categories.size}")
                ToolResult(body)
            }

            // Step 2: 카테고리 내 문서 목록 (범위)
            "documents" -> {
                val categoryId = args["category_id"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult("ERROR: 'category_id' parameter required for level=documents", isError = true)

                if (platformStore == null) {
                    return ToolResult("ERROR: PlatformStore not available", isError = true)
                }

                // Any date bound or non-blank filter switches to the keyword search, which caps
                // results at 50. With none of them, the whole category listing is returned.
                val docs = if (dateFrom != null || dateTo != null || !filter.isNullOrBlank()) {
                    platformStore.searchKnowledgeDocuments(
                        keyword = filter, kbId = categoryId,
                        dateFrom = dateFrom, dateTo = dateTo, limit = 50
                    )
                } else {
                    platformStore.listKnowledgeDocumentsByCategory(categoryId)
                }

                if (docs.isEmpty()) {
                    return ToolResult("No matching documents in category '$categoryId'.")
                }
                val body = formatKnowledgeTable(docs, "Category '$categoryId'")
                println("[KNOWLEDGE-TOOL] Browse documents in '$categoryId': ${docs.size} docs")
                ToolResult(body)
            }

            else -> ToolResult("ERROR: level must be 'categories' or 'documents', got: $level", isError = true)
        }
    }

    private fun formatKnowledgeTable(documents: List<KnowledgeDocument>, title: String): String {
        return buildString {
            appendLine("$title (${documents.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_DOC_TABLE_HEADER"))
            documents.forEach { doc ->
                val size = "%.1fKB".format(doc.contentSize / 1024.0)
                // Prefers the summary cut to 60 chars, then the note cut to 40, else an empty
                // cell.
                val summary = doc.summary?.take(60) ?: doc.note?.take(40) ?: ""
                // Keeps the first 10 chars of publishedAt, and "-" when it is absent.
                val date = doc.publishedAt?.take(10) ?: "-"
                appendLine("| ${doc.documentId} | ${doc.title} | $summary | $date | $size |")
            }
            appendLine()
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_DOC_TABLE_FOOTER"))
        }
    }

    /**
     * DB 기반 문서 키워드 검색.
     * searchKnowledgeDocuments(keyword, kbId, dateFrom, dateTo) → KnowledgeDocument 목록
     */
    private fun searchKnowledge(args: JsonObject): ToolResult {
        // This path needs only platformStore, not knowledgeStore.
        if (platformStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val keyword = args["keyword"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'keyword' parameter required", isError = true)
        val categoryId = args["category_id"]?.jsonPrimitive?.contentOrNull
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull
        // A missing or non-integer limit falls back to 20.
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 20

        val docs = platformStore.searchKnowledgeDocuments(
            keyword = keyword, kbId = categoryId,
            dateFrom = dateFrom, dateTo = dateTo, limit = limit
        )

        if (docs.isEmpty()) {
            return ToolResult("No results for '$keyword'.")
        }

        val table = formatKnowledgeTable(docs, "Search: '$keyword'")
        println("[KNOWLEDGE-TOOL] Search '$keyword': ${docs.size} results (category=$categoryId, date=$dateFrom~$dateTo)")
        ToolResult(table)
        return ToolResult(table)
    }

    /**
     * 워크플로우 키워드 검색.
     * searchWorkflows(keyword, ...) → workflowId/name/description/날짜 표 반환.
     */
    private fun searchWorkflows(args: JsonObject): ToolResult {
        val ws = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)

        val keyword = args["keyword"]?.jsonPrimitive?.contentOrNull
        val contentKeyword = args["content"]?.jsonPrimitive?.contentOrNull
        // An unparseable timestamp becomes null, so that bound is dropped rather than reported.
        // Instant.parse needs a full ISO-8601 instant with a zone such as 'Z'; a bare date fails.
        val dateFrom = args["date_from"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val dateTo = args["date_to"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val updatedAfter = args["updated_after"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        // A missing or non-integer limit falls back to 10.
        val limit = args["limit"]?.jsonPrimitive?.intOrNull ?: 10

        // knowledgeId is passed through as-is, including when it is null.
        val records = ws.searchWorkflows(
            keyword = keyword, contentKeyword = contentKeyword,
            dateFrom = dateFrom, dateTo = dateTo,
            updatedAfter = updatedAfter, knowledgeId = knowledgeId,
            limit = limit
        )

        if (records.isEmpty()) {
            return ToolResult("No matching workflows.")
        }

        val body = buildString {
            appendLine("Workflow search results (${records.size}):")
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_WORKFLOW_TABLE_HEADER"))
            records.forEach { rec ->
                val created = java.time.Instant.ofEpochMilli(rec.createdAt).toString().take(10)
                val updated = java.time.Instant.ofEpochMilli(rec.updatedAt).toString().take(10)
                val desc = rec.description?.take(40) ?: rec.intent?.take(40) ?: ""
                // Only the first 8 chars of the workflow id are shown.
                appendLine("| ${rec.workflowId.take(8)} | ${rec.name} | $desc | $created | $updated |")
            }
            appendLine()
            appendLine(GovernorPrompt.lookupSection("tool-executor-sections", "TE_WORKFLOW_TABLE_FOOTER"))
        }

        println("[WORKFLOW-SEARCH] Found ${records.size} workflows (keyword=$keyword, content=$contentKeyword)")
        return ToolResult(body)
    }

}
