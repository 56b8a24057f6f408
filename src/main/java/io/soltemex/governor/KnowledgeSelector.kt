/*
 * Picks which knowledge documents go into a Governor prompt, choosing a strategy by how many
 * documents are visible to the project. Counting and catalogs use the metadata-only listing.
 * Actual selection uses the content listing. Both listings keep global, blank, "NONE" and matching
 * "project:<id>" scopes and drop documents whose titles match after lowercasing and trimming.
 * selectKnowledge sends 1,000 or more documents to a null result. Otherwise the small or medium
 * path may filter by target system, may ask an LLM to pick numbered entries, and falls back to a
 * largest-first size budget. Chosen documents are joined into one text with "---" separators, and
 * the render helpers build table text from GovernorPrompt sections.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.KnowledgeTier
import io.soltemex.platform.store.PlatformStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * KnowledgeSelector — Knowledge Budget Model
 *
 * Three-Tier 규모별 선택 전략으로 Knowledge 문서를 선택한다.
 *
 * ### Three-Tier 전략
 * - SMALL (< 100건): 전체 content 로드 (용량 초과 시 LLM 선별 또는 예산 제한)
 * - MEDIUM (100~1000건): 카탈로그 + summary → LLM 선별 → content 로드 (provider 없으면 예산 제한)
 * - LARGE (>= 1000건): 경고 로그 + null 반환 (Governor가 knowledge_browse tool 사용)
 */
class KnowledgeSelector(
    private val store: PlatformStore
) {
    companion object {
        /**
         * Tier bounds are exclusive upper limits: 99 documents is SMALL, 100 and 999 are MEDIUM,
         * and 1,000 is LARGE.
         */
        const val SMALL_LIMIT = 100
        const val MEDIUM_LIMIT = 1_000
        const val FEW_DOCS_LIMIT = 10
        /**
         * Despite the BYTES names, every total compared with these limits is a sum of String
         * lengths, which counts characters.
         */
        const val LOAD_ALL_BYTES = 500_000    // ~500,000자 이하면 전체 로드
        const val BUDGET_BYTES = 200_000      // fallback 로드 예산 (~200,000자)
    }

    /**
     * Knowledge Tier 판정
     */
    fun tierOf(projectId: Long? = null): KnowledgeTier {
        // The count comes from the metadata listing after scope filtering and title
        // de-duplication, so same-titled documents across scopes count once, and documents with
        // blank content are still counted.
        val total = docCount(projectId)
        return when {
            total < SMALL_LIMIT -> KnowledgeTier.SMALL
            total < MEDIUM_LIMIT -> KnowledgeTier.MEDIUM
            else -> KnowledgeTier.LARGE
        }
    }

    /**
     * 문서 수 카운트
     */
    private fun docCount(projectId: Long?): Int {
        return loadCatalogDocuments(projectId).size
    }

    /**
     * 카탈로그 항목 (content 미포함)
     */
    data class CatalogEntry(
        val documentId: String,
        val title: String,
        val note: String?,
        val summary: String?,
        val contentSize: Int,
        val scope: String,
        val categoryId: String?,
        val tags: String?
    )

    /**
     * A negative or zero contentSize from the store becomes 0, so the rendered size never goes
     * below "0.0KB".
     */
    fun buildCatalog(projectId: Long? = null): List<CatalogEntry> {
        return loadCatalogDocuments(projectId).map { doc ->
            CatalogEntry(
                documentId = doc.documentId,
                title = doc.title,
                note = doc.note,
                summary = doc.summary,
                contentSize = if (doc.contentSize > 0) doc.contentSize else 0,
                scope = doc.scope,
                categoryId = doc.categoryId,
                tags = doc.tags
            )
        }
    }

    /**
     * 카탈로그를 프롬프트 텍스트로 렌더링
     *
     * includeSummary면 summary (없으면 note), 아니면 note만 표시
     */
    fun renderCatalog(entries: List<CatalogEntry>, includeSummary: Boolean = false): String {
        // An empty catalog yields an empty string with no header, so a caller can skip the section
        // entirely.
        if (entries.isEmpty()) return ""
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_DOC_LIST_HEADER"))
        if (includeSummary) {
            sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_DOC_TABLE_SUMMARY"))
            for (e in entries) {
                // Size is shown in KB with one decimal, e.g. 1536 characters gives "1.5KB".
                // String.format uses the default locale, so the decimal mark may differ.
                val size = "%.1fKB".format(e.contentSize / 1024.0)
                // Falls back from the summary's first 80 characters to the note's first 60, then
                // to an empty cell.
                val desc = e.summary?.take(80) ?: e.note?.take(60) ?: ""
                // Only the last 8 characters of documentId are shown, so the table identifies
                // documents by that suffix.
                sb.appendLine("| ${e.documentId.takeLast(8)} | ${e.title} | $desc | $size |")
            }
        } else {
            sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_DOC_TABLE_DESC"))
            for (e in entries) {
                val size = "%.1fKB".format(e.contentSize / 1024.0)
                val desc = e.note?.take(60) ?: ""
                sb.appendLine("| ${e.documentId.takeLast(8)} | ${e.title} | $desc | $size |")
            }
        }
        // API 문서 감지 시 Governor 규칙 주입
        val hasApiDoc = entries.any { e ->
            listOf("API", "스펙", "명세").any { kw ->
                e.title.contains(kw, ignoreCase = true)
            }
        }
        // The notice is added once, after the table, if any title contains "API" in any case or
        // either Korean keyword.
        if (hasApiDoc) {
            sb.appendLine()
            sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_API_DOC_NOTICE"))
        }
        return sb.toString()
    }

    /**
     * 카테고리 목록 조회
     */
    fun findCategories(projectId: Long? = null): List<KnowledgeCategory> =
        store.listKnowledgeCategories(projectId?.toString())

    /**
     * 카테고리 인덱스를 프롬프트 텍스트로 렌더링
     */
    fun renderCategoryIndex(categories: List<KnowledgeCategory>): String {
        // No categories means no header or browse hint is emitted.
        if (categories.isEmpty()) return ""
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_CATEGORY_INDEX_HEADER"))
        sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_CATEGORY_TABLE"))
        for (cat in categories) {
            val size = "%.1fKB".format(cat.totalSize / 1024.0)
            // Category summaries are cut to 80 characters and totalSize is shown in KB the same
            // way as document sizes.
            sb.appendLine("| ${cat.categoryId} | ${cat.name} | ${cat.summary.take(80)} | ${cat.docCount} | $size |")
        }
        sb.appendLine()
        sb.appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_CATEGORY_BROWSE_HINT"))
        return sb.toString()
    }

    /**
     * 선별된 문서의 전체 내용 반환
     */
    fun renderDocuments(selectedIds: List<String>): String {
        // Ids the store cannot resolve are silently dropped. Output order follows selectedIds.
        val docs = selectedIds.mapNotNull { store.findKnowledgeDocument(it) }
        return joinDocuments(docs)
    }

    /**
     * 적합한 Knowledge 문서를 선택하여 반환 (Three-Tier)
     *
     * - SMALL: 전체 content 로드
     * - MEDIUM: 2단계 (LLM 선별 → content 로드), provider 없으면 fallback
     * - LARGE: null 반환
     *
     * @return Knowledge 프롬프트 텍스트, 또는 null
     */
    suspend fun selectKnowledge(
        projectId: Long? = null,
        userText: String? = null,
        targetSystem: String? = null,
        provider: LlmProvider? = null,
        governorModel: String? = null
    ): String? {
        // The tier counts metadata entries, but loadScopedDocuments below also drops blank-content
        // documents. A project can therefore take the MEDIUM path with fewer than 100 loadable
        // documents.
        val tier = tierOf(projectId)

        if (tier == KnowledgeTier.LARGE) {
            // docCount queries the store again just for this log line.
            println("[KNOWLEDGE] LARGE tier (${docCount(projectId)} docs) — Governor must use knowledge_browse tool")
            return null
        }

        val docs = loadScopedDocuments(projectId)
        // If every scoped document has blank content, there is nothing to inject and null is
        // returned.
        if (docs.isEmpty()) return null

        return when (tier) {
            KnowledgeTier.SMALL -> selectSmallTier(docs, userText, targetSystem, provider, governorModel)
            KnowledgeTier.MEDIUM -> selectMediumTier(docs, userText, targetSystem, provider, governorModel)
            // This branch cannot be reached because of the early return; it keeps the when
            // exhaustive.
            KnowledgeTier.LARGE -> null
        }
    }

    /**
     * SMALL Tier: 전체 content 로드, 용량 초과 시 LLM 선별 또는 예산 제한
     */
    private suspend fun selectSmallTier(
        docs: List<KnowledgeDocument>,
        userText: String?,
        targetSystem: String?,
        provider: LlmProvider?,
        governorModel: String?
    ): String? {
        // Null content counts as 0 characters in this total.
        val totalBytes = docs.sumOf { it.content?.length ?: 0 }

        // When a target system is given, this branch always returns. It ignores the size limits
        // and never calls the LLM.
        if (!targetSystem.isNullOrBlank()) {
            // 키워드 기반 추가 필터 (title/note/content 매칭)
            val systemKeywords = listOf("credential", "계정", "로그인", "guide", "가이드", "cross-system")
            // A document passes if the target name appears in its title, its note, or the first
            // 500 characters of its content. It also passes if its title or note holds any generic
            // keyword, so credential and guide documents match every target system.
            val filtered = docs.filter { doc ->
                doc.title.contains(targetSystem, ignoreCase = true) ||
                doc.note?.contains(targetSystem, ignoreCase = true) == true ||
                doc.content?.take(500)?.contains(targetSystem, ignoreCase = true) == true ||
                systemKeywords.any { kw ->
                    doc.title.contains(kw, ignoreCase = true) ||
                    doc.note?.contains(kw, ignoreCase = true) == true
                }
            }
            if (filtered.isNotEmpty()) {
                val filteredBytes = filtered.sumOf { it.content?.length ?: 0 }
                println("[KNOWLEDGE] SMALL/Domain filter '$targetSystem': ${filtered.size}/${docs.size} docs, ${filteredBytes / 1024}KB")
                return joinDocuments(filtered)
            }
            println("[KNOWLEDGE] SMALL/Domain '$targetSystem' matched 0 docs → skip (무관한 문서 전체 로드 방지)")
            // Returning null here, rather than the whole corpus, keeps unrelated documents out of
            // the prompt.
            return null
        }

        // Few docs → load all (if within limit)
        if (docs.size <= FEW_DOCS_LIMIT && totalBytes <= LOAD_ALL_BYTES) {
            println("[KNOWLEDGE] SMALL/Few docs (${docs.size}): loading all ${totalBytes / 1024}KB")
            return joinDocuments(docs)
        }

        // 건수는 few이지만 총 용량이 LOAD_ALL_BYTES 초과 → MEDIUM 전략 (LLM 선별)
        if (docs.size <= FEW_DOCS_LIMIT && totalBytes > LOAD_ALL_BYTES) {
            // Ten or fewer documents totalling over 500,000 characters go to the medium path.
            // targetSystem is always null at this point, so no domain filter applies there.
            println("[KNOWLEDGE] SMALL/Few large docs (${docs.size} docs, ${totalBytes / 1024}KB) → MEDIUM strategy")
            return selectMediumTier(docs, userText, targetSystem, provider, governorModel)
        }

        // Small corpus → load all
        if (totalBytes <= LOAD_ALL_BYTES) {
            // Reaching here means more than 10 documents. For example, 50 documents totalling
            // 300,000 characters are all loaded.
            println("[KNOWLEDGE] SMALL/Load all: ${docs.size} docs, ${totalBytes / 1024}KB")
            return joinDocuments(docs)
        }

        // LLM selection
        if (provider != null) {
            // useSummary = false, so the LLM sees each document's note rather than its summary.
            val selected = selectByLlm(docs, userText, targetSystem, provider, governorModel, useSummary = false)
            if (selected.isNotEmpty()) {
                val selBytes = selected.sumOf { it.content?.length ?: 0 }
                println("[KNOWLEDGE] SMALL/LLM selected: ${selected.size}/${docs.size} docs, ${selBytes / 1024}KB")
                return joinDocuments(selected)
            }
        }

        // Fallback: budget
        println("[KNOWLEDGE] SMALL/Fallback: loading by size until ${BUDGET_BYTES / 1024}KB")
        // This is reached when no provider is given, the LLM call fails, or the reply held no
        // usable numbers.
        return takeWithinBudget(docs)
    }

    /**
     * MEDIUM Tier: 카탈로그+summary 기반 LLM 선별 → content 로드
     */
    private suspend fun selectMediumTier(
        docs: List<KnowledgeDocument>,
        userText: String?,
        targetSystem: String?,
        provider: LlmProvider?,
        governorModel: String?
    ): String? {
        println("[KNOWLEDGE] MEDIUM tier: ${docs.size} docs — catalog+summary based selection")

        // Domain filtering for targetSystem (before LLM call)
        val candidateDocs = if (!targetSystem.isNullOrBlank()) {
            // This filter differs from the small tier's. It checks title, summary, tags and
            // categoryId, and it uses no content prefix and no generic keywords.
            val filtered = docs.filter { doc ->
                doc.title.contains(targetSystem, ignoreCase = true) ||
                doc.summary?.contains(targetSystem, ignoreCase = true) == true ||
                doc.tags?.contains(targetSystem, ignoreCase = true) == true ||
                doc.categoryId?.contains(targetSystem, ignoreCase = true) == true
            }
            if (filtered.isEmpty()) {
                println("[KNOWLEDGE] MEDIUM/Domain '$targetSystem' matched 0 docs → skip")
                return null
            }
            filtered
        } else {
            docs
        }

        if (provider != null) {
            val selected = selectByLlm(candidateDocs, userText, targetSystem, provider, governorModel, useSummary = true)
            if (selected.isNotEmpty()) {
                val selBytes = selected.sumOf { it.content?.length ?: 0 }
                // The denominator logged is the full docs count, not the filtered candidate count.
                println("[KNOWLEDGE] MEDIUM/LLM selected: ${selected.size}/${docs.size} docs, ${selBytes / 1024}KB")
                return joinDocuments(selected)
            }
        }

        // Fallback: budget
        println("[KNOWLEDGE] MEDIUM/Fallback: loading by size until ${BUDGET_BYTES / 1024}KB")
        // The budget applies only to the domain-filtered candidates.
        return takeWithinBudget(candidateDocs)
    }

    /**
     * LLM 기반 문서 선별 (SMALL/MEDIUM 공통)
     */
    private suspend fun selectByLlm(
        docs: List<KnowledgeDocument>,
        userText: String?,
        targetSystem: String?,
        provider: LlmProvider,
        governorModel: String?,
        useSummary: Boolean
    ): List<KnowledgeDocument> {
        // Entries are numbered from 1 so the reply's numbers can be mapped back with docs[n - 1].
        val docList = docs.mapIndexed { i, doc ->
            val size = doc.content?.length ?: 0
            val sizeKb = "%.1f".format(size / 1024.0)
            // A blank summary falls back to the note even in summary mode.
            if (useSummary && !doc.summary.isNullOrBlank()) {
                "[${i + 1}] ${doc.title} (${sizeKb}KB) — ${doc.summary}"
            } else {
                "[${i + 1}] ${doc.title} (${sizeKb}KB) ${doc.note ?: ""}"
            }
        }.joinToString("\n")

        // The prompt order is request, optional target system, instruction, then the numbered
        // list.
        val selectPrompt = buildString {
            appendLine("사용자 요청: ${userText ?: "(없음)"}")
            if (!targetSystem.isNullOrBlank()) appendLine("대상 시스템: $targetSystem")
            appendLine()
            appendLine(GovernorPrompt.sectionText("knowledge-sections", "KP_SELECT_INSTRUCTION"))
            appendLine()
            appendLine(docList)
        }

        try {
            // The model defaults to "sonnet". maxTokens = 100 keeps the reply to a short list of
            // numbers.
            val response = provider.call(LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = selectPrompt,
                model = governorModel ?: "sonnet",
                maxTokens = 100,
                systemPrompt = "You are a document selector. Return only comma-separated numbers."
            ))
            // Every digit run in the reply is parsed, out-of-range values are dropped, and
            // duplicates are kept in reply order. For example, "2, 5, 2" with 4 documents yields
            // docs[1] twice. A digit run too long for Int throws and lands in the generic catch.
            return Regex("""\d+""").findAll(response.content)
                .map { it.value.toInt() }
                .filter { it in 1..docs.size }
                .map { docs[it - 1] }
                .toList()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation is not swallowed by the generic
            // handler below.
            throw e
        } catch (e: Exception) {
            println("[KNOWLEDGE] LLM selection failed: ${e.message}")
            // An empty list tells both callers to use the budget fallback instead.
            return emptyList()
        }
    }

    /**
     * 예산 내에서 문서 조립 (fallback 공통 로직, 큰 문서 우선)
     */
    private fun takeWithinBudget(docs: List<KnowledgeDocument>): String {
        // Documents are taken largest first until the next one would exceed 200,000 characters.
        // For example, sizes 150,000, 40,000 and 30,000 give 150,000, then 190,000, then stop
        // because 220,000 is over. The loop breaks rather than skipping ahead, so smaller later
        // documents are not tried.
        val fallback = mutableListOf<KnowledgeDocument>()
        var totalSize = 0
        for (doc in docs.sortedByDescending { it.content?.length ?: 0 }) {
            val size = doc.content?.length ?: 0
            // The first document is always taken, even if it alone is over budget. For example, a
            // 250,000-character document is returned by itself, so a non-empty input never gives
            // empty output.
            if (totalSize + size > BUDGET_BYTES && fallback.isNotEmpty()) break
            fallback.add(doc)
            totalSize += size
        }
        return joinDocuments(fallback)
    }

    /**
     * Documents → 구분자로 조립
     */
    private fun joinDocuments(docs: List<KnowledgeDocument>): String {
        // An empty list gives an empty string, not null.
        if (docs.isEmpty()) return ""
        // Each document becomes a "# title" heading followed by its content. Null content is shown
        // with a placeholder.
        return docs.joinToString("\n\n---\n\n") { doc ->
            "# ${doc.title}\n\n${doc.content ?: "(내용 없음)"}"
        }
    }

    // ──────────────────────────────────────────────
    // 스코프 기반 문서 로딩 (Kotlin 레벨 스코프 필터링)
    // ──────────────────────────────────────────────

    /**
     * 스코프 기반 문서 로딩
     *
     * - global, 빈 scope, NONE: 항상 포함
     * - project:{id}: projectId와 일치하는 경우만
     */
    private fun loadScopedDocuments(projectId: Long?): List<KnowledgeDocument> {
        // Every document is listed with a null filter, and scope is decided here in Kotlin.
        val allRefs = store.listKnowledgeDocuments(null)
        val all = allRefs.filter { ref ->
            when {
                ref.scope == "global" -> true
                ref.scope.isBlank() || ref.scope == "NONE" -> true
                // A project scope matches only the exact "project:<id>" string, and never when
                // projectId is null.
                projectId != null && ref.scope == "project:$projectId" -> true
                else -> false
            }
        }
        // content 없는 문서 제거 + title 기준 중복 제거
        return all
            .filter { !it.content.isNullOrBlank() }
            .distinctBy { it.title.lowercase().trim() }
    }

    /**
     * 카탈로그용 문서 로딩 (content 미포함, metadata only)
     */
    private fun loadCatalogDocuments(projectId: Long?): List<KnowledgeDocument> {
        // The same scope and title rules apply here, but without the blank-content filter, so this
        // count can be higher than the number of loadable documents. De-duplication keeps the
        // first document in store order.
        val allRefs = store.listKnowledgeDocumentsMetadata(null)
        return allRefs.filter { ref ->
            when {
                ref.scope == "global" -> true
                ref.scope.isBlank() || ref.scope == "NONE" -> true
                projectId != null && ref.scope == "project:$projectId" -> true
                else -> false
            }
        }.distinctBy { it.title.lowercase().trim() }
    }

}
