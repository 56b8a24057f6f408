/*
 * Stores a user's long-term memory entries in a repository and, when a knowledge service is set,
 * mirrors each one there as a document with the id "memory:<id>" and the scope "user:<userId>".
 * Search asks the knowledge service first and blends its similarity score with a recency score
 * that halves every 14 days; with no service or no hits, it uses the repository's keyword search
 * instead. Saves, session summaries, deletes and clears update both stores: new entries are
 * ingested at once through a blocking call, and a document is deleted before its row is
 * deactivated. syncToVectorStore ingests whatever the repository lists as unsynced, and
 * buildContext turns profile entries and search results into a text block with a character cap.
 */
package io.soltemex.memory

import io.soltemex.governor.ConversationSession
import io.soltemex.governor.MessageRole
import io.soltemex.knowledge.KnowledgeService
import kotlin.math.exp
import kotlin.math.ln
import kotlinx.coroutines.runBlocking

/**
 * MemoryManager — 장기기억 관리 + 벡터 검색 (키워드 검색 폴백)
 */
class MemoryManager (
    private val repository: MemoryRepository,
    knowledgeBase: KnowledgeService? = null
) {
    /**
     * Volatile so other threads see a service set or cleared after construction. Setting it to
     * null makes search keyword-only and skips all document writes and deletes.
     */
    @Volatile
    var knowledgeBase: KnowledgeService? = knowledgeBase

    companion object {
        /**
         * Search hits whose id lacks this prefix are ignored, and the text after the prefix must
         * parse as a Long memory id.
         */
        const val MEMORY_PREFIX = "memory:"
        const val HALF_LIFE_DAYS = 14.0
        /**
         * With a similarity between 0 and 1, the two weights sum to 1, so the blended score stays
         * between 0 and 1. For example, a hit scored 0.8 on an entry 14 days old gives 0.7*0.8 +
         * 0.3*0.5 = 0.71.
         */
        const val SIMILARITY_WEIGHT = 0.7f
        const val RECENCY_WEIGHT = 0.3f
        /**
         * This cutoff goes to the knowledge search and applies to raw similarity, not to the
         * blended score.
         */
        const val MIN_SCORE = 0.15f
        /**
         * Hits are fetched before filtering, so the vector path returns at most 10 entries even
         * when the caller asks for more.
         */
        const val SEARCH_LIMIT = 10
        const val RECENT_USER_TURNS = 5
        /**
         * Only line lengths count toward this cap; the newline separators added by joinToString do
         * not.
         */
        const val MAX_CONTEXT_CHARS = 2400

        /**
         * extractKeywords lowercases text before filtering, so an entry here matches only if it is
         * written in lowercase.
         */
        private val STOP_WORDS = setOf(
            "사용자", "사용자는", "있음", "없음", "하는", "하고", "에서", "으로",
            "보다", "대해", "관련", "정보", "내용", "것을", "있는", "없는", "하는", "이다",
            "the", "is", "are", "was", "has", "have", "and", "for", "that", "this",
        )
    }

    suspend fun searchMemories(userId: Long, query: String, limit: Int = 5): List<MemoryEntry> {
        val km = knowledgeBase
        if (km == null) {
            return repository.searchByKeyword(userId, query, limit)
        }

        val result = km.search(
            query = query,
            filter = mapOf("scope" to "user:$userId"),
            limit = SEARCH_LIMIT,
            minScore = MIN_SCORE
        )

        // If there are hits but every one is filtered out below, the result is empty and the
        // keyword fallback is not used.
        if (result.hits.isEmpty()) {
            return repository.searchByKeyword(userId, query, limit)
        }

        val now = System.currentTimeMillis()

        return result.hits
            .filter { it.documentId.startsWith(MEMORY_PREFIX) }
            .mapNotNull { hit ->
                val memoryId = hit.documentId.removePrefix(MEMORY_PREFIX).toLongOrNull()
                    ?: return@mapNotNull null
                // Each hit costs one repository lookup, so up to 10 per search.
                val entry = repository.findById(memoryId)
                    ?: return@mapNotNull null
                // A deactivated entry can still have a vector document if deleting it failed, so
                // it is skipped here.
                if (!entry.isActive) return@mapNotNull null

                val recency = recencyScore(now, entry.createdAt)
                val finalScore = SIMILARITY_WEIGHT * hit.score +
                        RECENCY_WEIGHT * recency

                entry to finalScore
            }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    suspend fun buildContext(userId: Long, query: String): String {
        val profile = loadProfile(userId)
        val relevant = searchMemories(userId, query, 5)

        val parts = mutableListOf<String>()
        var totalChars = 0

        // Profile lines come first. Each loop stops at the first line that would pass the cap. The
        // second loop still starts, so a shorter search result can fit after a long profile line
        // was cut off.
        for (p in profile) {
            // Content is cut to 200 characters, but the title is kept whole.
            val line = "[프로필] ${p.title}: ${p.content.take(200)}"
            if (totalChars + line.length > MAX_CONTEXT_CHARS) break
            parts.add(line)
            totalChars += line.length
        }

        for (m in relevant) {
            // Profile entries are skipped here because the first loop has already listed them.
            if (m.type == LongTermMemoryType.PROFILE) continue
            val line = "[${formatDate(m.createdAt)}] ${m.title}: ${m.content.take(200)}"
            if (totalChars + line.length > MAX_CONTEXT_CHARS) break
            parts.add(line)
            totalChars += line.length
        }

        return if (parts.isEmpty()) "" else parts.joinToString("\n")
    }

    fun loadProfile(userId: Long): List<MemoryEntry> {
        return repository.listByUser(
            userId = userId,
            type = LongTermMemoryType.PROFILE,
            activeOnly = true,
            limit = 20
        )
    }

    fun saveMemory(
        userId: Long,
        content: String,
        title: String,
        type: LongTermMemoryType,
        source: LongTermMemorySource,
        sessionId: String? = null,
    ): MemoryEntry {
        // Only PROFILE and SEMANTIC entries replace similar older ones; entries of any other type
        // are always appended.
        if (type == LongTermMemoryType.PROFILE || type == LongTermMemoryType.SEMANTIC) {
            removeDuplicates(userId, title, content, type)
        }

        val entry = MemoryEntry(
            userId = userId,
            type = type,
            source = source,
            title = title,
            content = content,
            sessionId = sessionId
        )

        val saved = repository.insert(entry)
        syncEntry(saved)
        return saved
    }

    /**
     * An old entry is deactivated if its title matches the new title, ignoring case, or if it
     * shares at least 2 keywords with a ratio of 0.4 or more. Example: the new keywords {coffee,
     * latte, morning} and the old ones {coffee, latte, tea, evening} overlap by 2, and 2/min(3, 4)
     * = 0.67, so the old entry is replaced. Only the first 100 active entries of that type are
     * checked.
     */
    private fun removeDuplicates(userId: Long, newTitle: String, newContent: String, type: LongTermMemoryType) {
        val existing = repository.listByUser(userId, type, activeOnly = true, limit = 100)
        if (existing.isEmpty()) return

        val newKeywords = extractKeywords("$newTitle $newContent")
        // When the new text yields no keywords, this returns before the title check, so even an
        // exact title match is kept.
        if (newKeywords.isEmpty()) return

        for (old in existing) {
            if (old.title.equals(newTitle, ignoreCase = true)) {
                deleteMemory(userId, old.id)
                println("[MEMORY-DEDUP] Exact title match replaced: '${old.title}'")
                continue
            }

            val oldKeywords = extractKeywords("${old.title} ${old.content}")
            val overlap = newKeywords.intersect(oldKeywords)
            // The ratio divides by the smaller keyword set. coerceAtLeast(1) avoids dividing by
            // zero when the old text has no keywords, and the overlap is 0 in that case.
            val ratio = overlap.size.toFloat() / kotlin.math.min(newKeywords.size, oldKeywords.size).coerceAtLeast(1)

            if (overlap.size >= 2 && ratio >= 0.4f) {
                deleteMemory(userId, old.id)
                println("[MEMORY-DEDUP] Keyword overlap replaced: '${old.title}' → '$newTitle' (overlap=${overlap.size}, ratio=${"%.2f".format(ratio)})")
            }
        }
    }

    private fun extractKeywords(text: String): Set<String> {
        // Splits on whitespace and punctuation and drops tokens shorter than 2 characters. Korean
        // particles attached to a word stay part of its token.
        return text.lowercase()
            .split(Regex("[\\s,.:;!?·()\\[\\]{}\"'\\n]+"))
            .filter { it.length >= 2 }
            .filter { it !in STOP_WORDS }
            .toSet()
    }

    fun deleteMemory(userId: Long, memoryId: Long): Boolean {
        val entry = repository.findById(memoryId)
        // Returns false for an unknown id or an entry owned by another user, so no caller can
        // delete someone else's memory.
        if (entry == null || entry.userId != userId) return false
        knowledgeBase?.let { km ->
            runBlocking { km.deleteDocument("$MEMORY_PREFIX$memoryId") }
        }
        return repository.deactivate(memoryId)
    }

    fun clearUserMemories(userId: Long): Int {
        // Documents are deleted only for the up to 1000 entries listed here; the return value is
        // the repository's own deactivation count.
        val entries = repository.listByUser(userId, activeOnly = true, limit = 1000)
        knowledgeBase?.let { km ->
            runBlocking {
                for (entry in entries) {
                    km.deleteDocument("$MEMORY_PREFIX${entry.id}")
                }
            }
        }
        return repository.deactivateAllByUser(userId)
    }

    fun listMemories(userId: Long, type: LongTermMemoryType? = null, limit: Int = 50): List<MemoryEntry> {
        return repository.listByUser(userId, type, activeOnly = true, limit = limit)
    }

    fun saveSessionSummary(session: ConversationSession, summary: String? = null): MemoryEntry? {
        // Returns null when there is nothing to record, when the session has no user, or when the
        // description is blank.
        if (session.history.isEmpty() && session.summary == null) return null
        val userId = session.userId ?: return null

        val content = describeSession(session)
        if (content.isBlank()) return null

        // The title comes from the explicit summary, or else from the first user message cut to 80
        // characters; the result is also capped at 200 below.
        val title = summary ?: session.history.firstOrNull { it.role == MessageRole.USER }
            ?.content?.take(80) ?: "대화 세션"

        val entry = MemoryEntry(
            userId = userId,
            type = LongTermMemoryType.EPISODE,
            source = LongTermMemorySource.SESSION_END,
            title = title.take(200),
            content = content,
            sessionId = session.sessionId
        )

        val saved = repository.insert(entry)
        syncEntry(saved)
        return saved
    }

    suspend fun syncToVectorStore(): Int {
        val km = knowledgeBase ?: return 0
        // Handles at most 200 entries per call. An entry that fails is logged and left unsynced
        // for the next call; the return value counts only successes.
        val unsynced = repository.listUnsyncedEntries(limit = 200)
        if (unsynced.isEmpty()) return 0

        var synced = 0
        for (entry in unsynced) {
            try {
                val doc = toDocument(entry)
                km.ingest(doc)
                repository.markEmbeddingSynced(entry.id)
                synced++
            } catch (e: Exception) {
                println("[MEMORY-SYNC] Failed to embed memory ${entry.id}: ${e.message}")
            }
        }

        if (synced > 0) {
            println("[MEMORY-SYNC] Synced $synced/${unsynced.size} entries to vector store")
        }
        return synced
    }

    private fun syncEntry(entry: MemoryEntry) {
        val km = knowledgeBase ?: return
        // Failures are logged and swallowed so the save still returns the inserted entry. This
        // path does not mark the entry as synced.
        try {
            runBlocking { km.ingest(toDocument(entry)) }
        } catch (e: Exception) {
            println("[MEMORY-SYNC] Real-time sync failed for ${entry.id}: ${e.message}")
        }
    }

    private fun toDocument(entry: MemoryEntry): io.soltemex.knowledge.IngestDocument {
        return io.soltemex.knowledge.IngestDocument(
            id = "$MEMORY_PREFIX${entry.id}",
            content = "${entry.title}\n${entry.content}",
            title = entry.title,
            metadata = mapOf(
                "scope" to "user:${entry.userId}",
                "memoryType" to entry.type.name,
                "memoryId" to entry.id.toString(),
                "memorySource" to entry.source.name,
            )
        )
    }

    private fun recencyScore(now: Long, createdAt: Long): Float {
        val ageMs = now - createdAt
        val ageDays = ageMs.toDouble() / 86400000
        // Equals 0.5^(days/14): age 0 gives 1, 14 days give 0.5 and 28 days give 0.25. A createdAt
        // in the future would give more than 1, which the clamp on the next line cuts back to 1.
        val score = exp(-ln(2.0) * ageDays / HALF_LIFE_DAYS)
        return score.toFloat().coerceIn(0f, 1f)
    }

    private fun formatDate(millis: Long): String {
        // Uses the default time zone. Calendar.MONTH is zero-based, hence the +1.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = millis
        return "%04d-%02d-%02d".format(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH)
        )
    }

    private fun describeSession(session: ConversationSession): String {
        val parts = mutableListOf<String>()
        // Order is the non-blank summary first, then the last 5 user messages. A message with null
        // content becomes an empty line, and the whole text is cut to 4000 characters.
        session.summary?.let { if (it.isNotBlank()) parts.add(it) }
        val recentUserMessages = session.history
            .filter { it.role == MessageRole.USER }
            .takeLast(RECENT_USER_TURNS)
        if (recentUserMessages.isNotEmpty()) {
            parts.add("최근 대화:\n${recentUserMessages.joinToString("\n") { it.content ?: "" }}")
        }
        return parts.joinToString("\n\n").take(4000)
    }
}
