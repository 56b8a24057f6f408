package io.soltemex.governor

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * DataPool — 단일 데이터 풀 (Single Data Pool)
 *
 * 데이터집합을 이름표를 붙여 저장하고,
 * 카탈로그와 컨텍스트 변수 맵으로 제공한다.
 */
class DataPool {

    companion object {
        /** 데이터셋 최대 행 수 — 초과 시 truncate */
        const val MAX_ROWS = 500
        /** 최대 동시 보유 데이터셋 수 — 도달 시 LRU 퇴거 */
        const val MAX_DATASETS = 10
    }

    private val pool = mutableMapOf<String, DataCollection>()

    /**
     * 데이터셋을 저장
     *
     * - 행수 > MAX_ROWS → truncate (처음 MAX_ROWS 행만 보존)
     * - 새 이름이고 데이터셋 수가 MAX_DATASETS에 도달 → 접근 횟수가 가장 적고 오래된 항목 제거
     *
     * @param name 데이터셋 이름표 (예: proc.auth.requirements, vfs.governor.sections)
     * @param domain 출처 도메인
     * @param items 전체 데이터 행렬
     * @param entityType 엔티티 유형
     * @param sourceFile 원본 파일 경로 (선택)
     * @param tag 태그 (기본값 HLW)
     */
    fun store(
        name: String,
        domain: String,
        items: JsonArray,
        entityType: String,
        sourceFile: String? = null,
        tag: String = "HLW"
    ) {
        // 행수 가드 — MAX_ROWS 초과 시 truncate
        val safeItems = if (items.size > MAX_ROWS) {
            // Rows beyond the first MAX_ROWS are dropped without notice, so 800 rows keep rows
            // 0-499.
            JsonArray(items.take(MAX_ROWS))
        } else items

        val schema = extractSchema(safeItems)

        // 데이터셋 수 가드 — MAX_DATASETS 도달 시 LRU 퇴거
        if (name !in pool && pool.size >= MAX_DATASETS) {
            // Eviction happens only when adding a new name. Overwriting an existing name never
            // removes another dataset.
            val lruEntry = pool.entries
                .minByOrNull { it.value.accessCount * 1_000_000L + it.value.lastAccessedAt.epochSecond }
            if (lruEntry != null) {
                pool.remove(lruEntry.key)
                println("[DATA-POOL] Evicted '${lruEntry.key}' (accessCount=${lruEntry.value.accessCount}, LRU)")
            }
        }

        // A fresh DataCollection replaces any previous one under this name, so its access
        // statistics are not carried over.
        pool[name] = DataCollection(
            name = name,
            domain = domain,
            entityType = entityType,
            items = safeItems,
            schema = schema,
            sourceWorkflowId = sourceFile,
            sourceType = tag
        )
        println("[DATA-POOL] Stored '$name': ${safeItems.size} items (schema: ${schema.joinToString(",")})")
    }

    /**
     * 이름표로 데이터셋 검색
     *
     * 조회 시 accessCount + lastAccessedAt 자동 갱신 → LRU 추적
     */
    fun get(name: String): DataCollection? {
        val collection = pool[name]
        if (collection != null) {
            collection.lastAccessedAt = Instant.now()
            collection.accessCount++
        }
        return collection
    }

    /**
     * 도메인별 데이터셋 검색
     *
     * 조회 결과 전체에 accessCount + lastAccessedAt 갱신
     */
    fun findBySource(domain: String): List<DataCollection> {
        val result = pool.values.filter { it.domain == domain }
        result.forEach { collection ->
            collection.lastAccessedAt = Instant.now()
            collection.accessCount++
        }
        return result
    }

    /**
     * 저장된 데이터셋 수
     */
    fun size(): Int = pool.size

    fun isEmpty(): Boolean = pool.isEmpty()

    /**
     * 경량 카탈로그 생성
     *
     * 이름, 행 수, 스키마, 컨텍스트 변수명, 첫 1-2 행 미리보기를 포함한다.
     * 길이가 maxChars를 넘으면 미리보기를 생략한 축약본을 반환한다.
     */
    fun buildCatalog(): String? {
        if (pool.isEmpty()) return null

        val maxChars = 5000
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.section("governor-sections", "SDP_CATALOG_HEADER"))

        for ((name, collection) in pool) {
            val schemaStr = collection.schema.joinToString(", ")
            val varName = toContextKey(name)
            sb.appendLine("- $name: ${collection.items.size}건 (fields: $schemaStr)")
            sb.appendLine("  → context variable: \"$varName\"")

            // 첫 1-2 행 미리보기
            val preview = collection.items.take(2)
            if (preview.isNotEmpty()) {
                // Each sample row is cut to 200 characters of its JSON text, so one entry carries
                // about 400 sample characters at most.
                val summary = preview.joinToString(", ") { item ->
                    item.toString().take(200)
                }
                sb.appendLine("  → sample: $summary")
            }
        }

        sb.appendLine()
        sb.appendLine(GovernorPrompt.section("governor-sections", "SDP_CATALOG_WARN_REUSE"))
        if (pool.size >= 2) {
            sb.appendLine(GovernorPrompt.section("governor-sections", "SDP_CATALOG_MULTI_DATASET"))
        }

        val result = sb.toString().trimEnd()
        // The catalog with samples is preferred. Only a result over 5,000 characters falls back to
        // the sample-free version.
        if (result.length <= maxChars) return result

        // Fallback: 카탈로그가 큰 경우 — 축약 (샘플 생략)
        val compact = StringBuilder()
        compact.appendLine(GovernorPrompt.section("governor-sections", "SDP_COMPACT_HEADER").replace("%COUNT%", "${pool.size}"))
        for ((name, collection) in pool) {
            val schema = collection.schema.joinToString(", ").take(200)
            val varName = toContextKey(name)
            compact.appendLine("- $name: ${collection.items.size}건 (fields: $schema)")
            compact.appendLine("  → context variable: \"$varName\"")
        }
        compact.appendLine()
        compact.appendLine(GovernorPrompt.section("governor-sections", "SDP_COMPACT_WARN"))
        val compactResult = compact.toString().trimEnd()
        return if (compactResult.length > maxChars) {
            // This keeps 4,800 characters plus the marker line, which leaves room under the 5,000
            // limit.
            compactResult.take(maxChars - 200) + "\n... (catalog truncated for context size)"
        } else compactResult
    }

    /**
     * 컨텍스트 변수 맵 생성
     *
     * 이름표에서 만든 키로 원시 JsonArray를 반환한다.
     *
     * 조회 시 accessCount + lastAccessedAt 자동 갱신
     */
    fun asContextVariables(): Map<String, JsonElement> {
        if (pool.isEmpty()) return emptyMap()
        return buildMap {
            for ((name, collection) in pool) {
                // Every dataset gains one access per call, so relative counts stay the same but
                // all timestamps move to about now.
                collection.lastAccessedAt = Instant.now()
                collection.accessCount++
                put(toContextKey(name), collection.items)
            }
        }
    }

    /**
     * 저장소 초기화
     */
    fun clear() {
        pool.clear()
    }

    /**
     * 첫 번째 항목에서 스키마(키 이름 목록) 추출
     */
    private fun extractSchema(items: JsonArray): List<String> {
        if (items.isEmpty()) return emptyList()
        val first = items[0]
        // Only the first row is inspected. A non-object first row yields an empty schema even if
        // later rows are objects.
        return if (first is JsonObject) first.keys.toList() else emptyList()
    }

    /**
     * 데이터셋 이름 → 컨텍스트 키 변환
     *
     * 예: "proc.auth.requirements" → "pool_proc_auth_requirements"
     *     "vfs.governor.sections"  → "pool_vfs_governor_sections"
     *     "mcp.query.v1"          → "pool_mcp_query_v1"
     */
    private fun toContextKey(name: String): String {
        // Names differing only by '.', '-' or '_' share one key. In asContextVariables the later
        // dataset in iteration order overwrites the earlier one.
        return "pool_${name.replace('.', '_').replace('-', '_')}"
    }
}
