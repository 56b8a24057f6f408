/*
 * Decrypts a bundled AES-GCM resource once, parses its JSON into in-memory maps (section metadata,
 * section text, triggers, set membership and routing rules), and answers prompt-composition
 * queries from those maps. Every public query first calls ensureLoaded, so the first call of any
 * of them pays for decryption and parsing, and later calls only read memory. Composition always
 * starts from the auto-load ids and appends either the members of the best routing set or the
 * trigger-matched sections. Duplicates are dropped and the texts are joined with newlines.
 */
package io.soltemex.governor

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 프롬프트 섹션 저장소 — prompt-sections.wis (AES-GCM 암호화 + RAM 적재).
 *
 *   - 평문은 디스크에 저장하지 않음
 *   - init 시 키 유도 → AES 복호화 → RAM (MutableMap)
 *   - .wis 파일은 암호화 상태로 classpath 에 유지
 *
 * 컨텍스트 검색(Trigger) · 라우팅(Routing) · SET 조합을 제공.
 */
object PromptSectionStore {

    /**
     * Metadata for one section. It is kept for every parsed section, including disabled or
     * non-NORMAL ones, so listSections and totalCharCount still see them.
     */
    data class SectionInfo(
        val id: String,
        val category: String,
        val label: String,
        val charCount: Int,
        val enabled: Boolean,
        val alwaysLoad: Boolean,
        val displayOrder: Int,
        val health: String = "NORMAL"
    )

    // RAM 전용 데이터 (복호화된 상태로만 존재)
    private val sections = LinkedHashMap<String, SectionInfo>()
    /**
     * Holds text only for sections that are enabled and NORMAL; any id missing here resolves to an
     * empty string in getSectionContent.
     */
    private val sectionContents = LinkedHashMap<String, String>()
    /**
     * If the JSON repeats a trigger row, the same section id appears twice in one list.
     */
    private val triggerSets = LinkedHashMap<String, MutableList<String>>()  // "CLASSIFIER:VALUE" → sectionIds
    private val setMembers = LinkedHashMap<String, MutableList<String>>()   // setId → sectionIds
    private val routingRules = mutableListOf<RoutingRule>()
    /**
     * Ordered by displayOrder and replaced as a whole at the end of parseConfig.
     */
    private var autoLoadIds: List<String> = emptyList()

    /**
     * Volatile lets the unlocked first check in ensureLoaded see the value written inside the lock
     * by another thread.
     */
    @Volatile
    private var loaded = false

    // ═══ 초기화 — 복호화 → RAM ═══

    fun ensureLoaded() {
        // Double-checked locking: once loaded, the fast path skips the lock. The second check
        // stops a thread that waited on the lock from parsing again.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val plaintext = decryptResource()
            parseConfig(plaintext)
            // The flag is set only after parsing returns. A throw from decryption or parsing
            // leaves it false, so the next call tries again.
            loaded = true
            val triCnt = triggerSets.values.sumOf { it.size }
            // Counts only non-NORMAL sections. Disabled NORMAL sections are also absent from
            // sectionContents but are not counted here.
            val healthSkipped = sections.values.count { it.health != "NORMAL" }
            println("[PromptSectionStore] init: ${sectionContents.size} sections ($healthSkipped skipped by health), " +
                "$triCnt triggers, ${setMembers.size} sets, ${routingRules.size} routes (from .wis)")
        }
    }

    private fun decryptResource(): String {
        val stream = javaClass.classLoader.getResourceAsStream("prompts/prompt-sections.wis")
            ?: throw IllegalStateException("prompt-sections.wis not found in classpath")
        val encrypted = stream.use { it.readBytes() }
        val derivedKey = PromptKeyDeriver.deriveKey(4554)
        // Layout: the first 12 bytes are the GCM nonce, and the rest is ciphertext followed by the
        // tag. A resource shorter than 12 bytes makes copyOfRange throw.
        val iv = encrypted.copyOfRange(0, 12)
        val ciphertext = encrypted.copyOfRange(12, encrypted.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag is 128 bits. doFinal checks it and throws if the data or key do not match, so no
        // partial plaintext is returned.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(derivedKey, "AES"), spec)
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseConfig(json: String) {
        // All casts are unchecked, so a missing or wrongly typed field throws here and aborts
        // loading.
        val root = JsonParser.parse(json) as Map<String, Any?>

        // 섹션 — enabled + health 필터링, content를 RAM에 적재
        val sectionList = root["sections"] as List<Map<String, Any?>>
        for (s in sectionList) {
            val sectionId = s["id"] as String
            // Flags are read as numbers where only 1 means true; for example, 2 reads as disabled.
            val enabled = (s["enabled"] as Number).toInt() == 1
            val health = s["health"] as? String ?: "NORMAL"

            val info = SectionInfo(
                id = sectionId,
                category = s["category"] as String,
                label = s["label"] as String,
                charCount = (s["char_count"] as Number).toInt(),
                enabled = enabled,
                alwaysLoad = (s["always_load"] as Number).toInt() == 1,
                displayOrder = (s["display_order"] as Number).toInt(),
                health = health
            )
            // A repeated id overwrites the earlier entry but keeps its first position in the
            // LinkedHashMap.
            sections[sectionId] = info

            // content → RAM 적재 (NORMAL + enabled)
            if (enabled && health == "NORMAL") {
                val content = s["content"] as? String ?: ""
                sectionContents[sectionId] = content
            }
        }

        // 트리거
        for (t in root["triggers"] as List<Map<String, Any?>>) {
            // A missing classifier or value is interpolated as the text null, so a key is still
            // formed.
            val key = "${t["classifier"]}:${t["value"]}"
            triggerSets.getOrPut(key) { mutableListOf() }.add(t["section_id"] as String)
        }

        // SET 멤버십
        setMembers.putAll(
            (root["set_members"] as List<Map<String, Any?>>)
                .groupBy({ it["set_id"] as String }, { it["section_id"] as String })
                .mapValues { it.value.toMutableList() }
        )

        // 라우팅
        for (r in root["routing"] as List<Map<String, Any?>>) {
            routingRules.add(
                RoutingRule(
                    intent = r["intent"] as String,
                    domain = r["domain"] as String,
                    setId = r["set_id"] as String,
                    priority = (r["priority"] as Number).toInt()
                )
            )
        }

        // 자동 적재 섹션 ID
        autoLoadIds = sections.values
            .filter { it.alwaysLoad && it.enabled && it.health == "NORMAL" }
            .sortedBy { it.displayOrder }
            .map { it.id }
    }

    // ═══ 핵심 조회 API — 모두 RAM에서 ═══

    /**
     * SET 조합 조회.
     */
    fun getSetContent(setId: String): String {
        ensureLoaded()
        val memberIds = getSetMemberIds(setId)
        return memberIds.joinToString("\n") { getSectionContent(it) }
    }

    /**
     * 프롬프트 조합.
     */
    fun composePrompt(intentKey: String, domainKey: String = "*"): String {
        ensureLoaded()
        val matchedSetId = matchRoutingSet(intentKey, domainKey)
        val setIds = if (matchedSetId != null) getSetMemberIds(matchedSetId) else emptyList()
        // Example: autoLoadIds [a, b] and set members [b, c] give a, b, c, because distinct keeps
        // the first occurrence.
        val allIds = (autoLoadIds + setIds).distinct()
        return allIds.joinToString("\n") { getSectionContent(it) }
    }

    /**
     * 컨텍스트 트리거 기반 조합.
     */
    fun buildPromptForTriggers(domain: String?, taskType: String?): String {
        ensureLoaded()
        val triggerSectionIds = findSectionIdsByTriggers(domain, taskType)
        val allIds = (autoLoadIds + triggerSectionIds).distinct()
        return allIds.joinToString("\n") { getSectionContent(it) }
    }

    /**
     * 컨텍스트 트리거 기반 섹션 ID 조회.
     */
    fun findSectionIdsByTriggers(domain: String?, taskType: String?): List<String> {
        ensureLoaded()
        val ids = mutableSetOf<String>()
        if (!domain.isNullOrBlank()) {
            // The argument is uppercased, so only keys stored in upper case can match; for
            // example, domain "legal" looks up DOMAIN:LEGAL. The set removes ids shared by the
            // domain and task lists.
            triggerSets["DOMAIN:${domain.uppercase()}"]?.let { ids.addAll(it) }
        }
        if (!taskType.isNullOrBlank()) {
            triggerSets["TASK_TYPE:${taskType.uppercase()}"]?.let { ids.addAll(it) }
        }
        return ids.toList()
    }

    /**
     * 라우팅 매칭.
     */
    fun matchRoutingSet(intent: String, domain: String = "*"): String? {
        // Inputs are lowercased but rule fields are compared as stored. Example: rules (chat,*,1),
        // (*,legal,9) and (*,*,5) with intent chat and domain legal all match. The specific-intent
        // rule wins despite its lower priority.
        ensureLoaded()
        // 구체적 intent → 구체적 domain → priority 높은 순
        return routingRules
            .filter { (it.intent == intent.lowercase() || it.intent == "*") &&
                      (it.domain == domain.lowercase() || it.domain == "*") }
            .sortedWith(compareByDescending<RoutingRule> { it.intent != "*" }
                .thenByDescending { it.domain != "*" }
                .thenByDescending { it.priority })
            .firstOrNull()
            ?.setId
    }

    /**
     * SET 멤버 섹션 ID 목록.
     */
    fun getSetMemberIds(setId: String): List<String> {
        ensureLoaded()
        // Returns the stored mutable list itself, exposed as a read-only List.
        return setMembers[setId] ?: emptyList()
    }

    /**
     * 자동 적재 섹션 ID 목록.
     */
    fun getAutoLoadIds(): List<String> {
        ensureLoaded()
        return autoLoadIds
    }

    /**
     * 섹션 content 반환.
     */
    fun getSectionContent(sectionId: String): String {
        ensureLoaded()
        return sectionContents[sectionId] ?: ""
    }

    fun listSections(): List<SectionInfo> {
        ensureLoaded()
        // Includes disabled and non-NORMAL sections. sortedBy is stable, so equal displayOrder
        // values keep file order.
        return sections.values.sortedBy { it.displayOrder }
    }

    /**
     * Neither method touches the loaded maps, which stay in memory for the life of the object.
     */
    fun refresh() { /* no-op */ }
    fun release() { /* no-op */ }

    fun totalCharCount(domain: String, taskType: String = "*"): Int {
        ensureLoaded()
        val matchedSetId = matchRoutingSet(domain, taskType)
        val setIds = if (matchedSetId != null) getSetMemberIds(matchedSetId) else emptyList()
        val allIds = (autoLoadIds + setIds).distinct()
        // Sums the stored charCount metadata rather than measuring content. Ids with no
        // SectionInfo add 0, while set members that are disabled still add their charCount.
        return allIds.sumOf { sections[it]?.charCount ?: 0 }
    }

    // ═══ Internal Types ═══

    private data class RoutingRule(
        val intent: String,
        val domain: String,
        val setId: String,
        val priority: Int
    )
}
