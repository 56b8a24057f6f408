/*
 * Matches user text to a template id through a keyword catalog and serves that template's HTML
 * with its language setting rewritten. The catalog is fetched over HTTP first, then read from a
 * file under the working directory or a classpath resource. The parsed list is kept in shared
 * state and reloaded once ten minutes have passed. Lookups call ensureLoaded before reading
 * entries, while renderTemplate and exportTemplate fetch HTML on every call in the same
 * remote-then-local order. isEditRequest only checks fixed keywords and never loads the catalog.
 */
package io.soltemex.governor

import java.net.HttpURLConnection
import java.net.URL

/**
 * TemplateResolver
 *
 * CDN/로컬 index.json에서 동적으로 카탈로그를 읽는다.
 * 새 템플릿 추가 시 index.json만 수정하면 코드 변경 불필요.
 */
object TemplateResolver {

    const val baseUrl = "https://templates.example/catalog"
    private const val indexUrl = "$baseUrl/index.json"
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private const val cacheTtlMs = 10 * 60 * 1000L // 10분

    /**
     * One parsed catalog object. label maps a language key to display text, and category is an
     * empty string when the object has none.
     */
    private data class CatalogEntry(
        val id: String,
        val keywords: List<String>,
        val label: Map<String, String>,
        val category: String
    )

    /**
     * Shared state: entries is replaced only by a non-empty load, while lastLoadedAt and loaded
     * are set after every attempt.
     */
    private var entries: List<CatalogEntry> = emptyList()
    private var lastLoadedAt: Long = 0
    private var loaded = false

    // 수정 의도 키워드
    private val editKeywords = listOf(
        "속도", "빠르게", "느리게", "빠른", "느린", "올려", "낮춰", "높여", "줄여",
        "바꿔", "바꾸", "변경", "수정", "편집", "커스텀", "개조",
        "색상", "색깔", "배경", "크기", "사이즈", "폰트", "글꼴", "난이도", "레벨",
        "단계", "스테이지", "추가", "넣어", "삽입", "제거", "빼줘",
        "더 크게", "더 작게", "더 빠르게", "더 느리게",
        "change", "modify", "edit", "customize", "adjust", "faster", "slower",
        "bigger", "smaller", "color", "background", "size", "font",
        "speed", "difficulty", "level", "add", "remove", "increase", "decrease"
    )

    fun ensureLoaded() {
        val now = System.currentTimeMillis()
        // Reloads on first use or after the TTL has passed. A failed load also stamps
        // lastLoadedAt, so the next attempt waits another full TTL.
        if (!loaded || (now - lastLoadedAt) > cacheTtlMs) {
            loadCatalog()
        }
    }

    private fun loadCatalog() {
        // CDN 먼저, 실패 시 로컬
        val catalog = fetchRemoteCatalog() ?: loadLocalCatalog()
        // A failed or empty load keeps the previous entries, so a refresh cannot clear a catalog
        // that loaded earlier.
        if (catalog != null && catalog.isNotEmpty()) {
            entries = catalog
            println("[TEMPLATE-RESOLVER] Catalog loaded: ${entries.size} templates (${if (loaded) "refresh" else "init"})")
        } else if (!loaded) {
            println("[TEMPLATE-RESOLVER] WARNING: catalog empty, CDN and local both failed")
        }
        // This is set even when both sources failed, which stops ensureLoaded from retrying on
        // every call.
        lastLoadedAt = System.currentTimeMillis()
        loaded = true
    }


    private fun fetchRemoteCatalog(): List<CatalogEntry>? {
        return try {
            val url = URL(indexUrl)
            val conn = url.openConnection() as HttpURLConnection
            try {
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            // Any status other than 200 returns null, and loadCatalog then falls back to the local
            // catalog.
            if (conn.responseCode != 200) return null
            parseCatalog(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun loadLocalCatalog(): List<CatalogEntry>? {
        return try {
            // The working-directory file takes precedence, and the classpath resource is read only
            // when that file is absent.
            val localPath = (System.getProperty("user.dir") ?: ".") +
                    "/soltemex-backend/soltemex-server/src/main/resources/wiiivapp/index.json"
            val file = java.io.File(localPath)
            val json = if (file.exists()) {
                file.readText()
            } else {
                val stream = Thread.currentThread().contextClassLoader
                    .getResourceAsStream("wiiivapp/index.json")
                stream?.bufferedReader()?.use { it.readText() }
            }
            json?.let { parseCatalog(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 간이 JSON 파서 — 외부 라이브러리 없이 index.json의 templates 배열 이후 객체를 파싱
     */
    private fun parseCatalog(json: String): List<CatalogEntry> {
        val result = mutableListOf<CatalogEntry>()
        // "templates" 배열의 시작 위치
        val templatesMatch = Regex(""""templates"\s*:\s*\[""").find(json) ?: return result
        val arrayStart = templatesMatch.range.last + 1

        // 블록 내부 필드별 정규식
        val entryPattern = Regex(""""id"\s*:\s*"([^"]+)"""")
        val keywordsPattern = Regex(""""keywords"\s*:\s*\[([^\]]*)\]""")
        val labelPattern = Regex(""""label"\s*:\s*\{([^}]*)}""")
        val categoryPattern = Regex(""""category"\s*:\s*"([^"]+)"""")
        val wordPattern = Regex(""""([^"]+)"""")
        val langPattern = Regex(""""(\w+)"\s*:\s*"([^"]+)"""")

        // 배열 시작 이후의 각 {...} 블록 단위로 분리
        val objectPattern = Regex("""\{[^}]+}""")
        // Scanning starts just after the opening bracket. Each match runs from an opening brace to
        // the first closing brace after it.
        val matches = objectPattern.findAll(json, arrayStart)

        for (match in matches) {
            val block = match.value
            // Blocks without an id are skipped.
            val id = entryPattern.find(block)?.groupValues?.get(1) ?: continue

            val category = categoryPattern.find(block)?.groupValues?.get(1) ?: ""

            // Every quoted string inside the keywords brackets becomes one keyword, so ["snake",
            // "뱀"] gives snake and 뱀.
            val keywords = keywordsPattern.find(block)?.let { kwBlock ->
                wordPattern.findAll(kwBlock.groupValues[1]).map { it.groupValues[1] }.toList()
            } ?: emptyList()

            val labels = mutableMapOf<String, String>()
            // A pair is kept only if its key is word characters and its value is a quoted string.
            // If a key repeats, the last value wins.
            labelPattern.find(block)?.let { labelBlock ->
                langPattern.findAll(labelBlock.groupValues[1]).forEach { lp ->
                    labels[lp.groupValues[1]] = lp.groupValues[2]
                }
            }

            result.add(CatalogEntry(id, keywords, labels, category))
        }
        return result
    }

    /**
     * 키워드 매칭 (LLM 미사용)
     */
    fun findTemplateIdByKeyword(text: String): String? {
        ensureLoaded()
        val lower = text.lowercase().trim()
        // Entries and their keywords are tried in catalog order, so the first entry with any
        // matching keyword wins.
        for (entry in entries) {
            for (kw in entry.keywords) {
                // This is a substring test on lowercased text, so the keyword snake matches the
                // input Play Snake now.
                if (lower.contains(kw.lowercase())) {
                    return entry.id
                }
            }
        }
        return null
    }

    /**
     * 템플릿 렌더링 (CDN → 로컬 폴백)
     */
    fun renderTemplate(templateId: String, lang: String = "ko"): String? {
        // Removes every character other than letters, digits, underscore and hyphen, so ../x
        // becomes x before it goes into a URL or path.
        val safeId = templateId.replace(Regex("[^a-zA-Z0-9_-]"), "")
        val html = fetchRemoteTemplate(safeId) ?: loadLocalTemplate(safeId)
        // Only the exact text const LANG = 'ko'; is rewritten. lang is cut to five characters and
        // loses its single quotes, so english becomes engli.
        return html?.replace("const LANG = 'ko';", "const LANG = '${lang.take(5).replace("'", "")}';")
    }

    private fun fetchRemoteTemplate(templateId: String): String? {
        return try {
            val url = URL("$baseUrl/$templateId.html")
            val conn = url.openConnection() as HttpURLConnection
            try {
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Unlike loadLocalCatalog, this method catches no read errors, so they propagate to the caller
     * of renderTemplate.
     */
    private fun loadLocalTemplate(templateId: String): String? {
        val localPath = (System.getProperty("user.dir") ?: ".") +
                "/soltemex-backend/soltemex-server/src/main/resources/wiiivapp/templates/$templateId.html"
        val file = java.io.File(localPath)
        if (file.exists()) return file.readText()

        val stream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("wiiivapp/templates/$templateId.html")
        return stream?.bufferedReader()?.use { it.readText() }
    }

    fun getLabel(templateId: String, lang: String = "ko"): String {
        ensureLoaded()
        // Tries the requested language, then ko, then returns the id itself when the entry or both
        // labels are missing.
        return entries.firstOrNull { it.id == templateId }
            ?.let { it.label[lang] ?: it.label["ko"] }
            ?: templateId
    }

    fun listTemplates(): List<Map<String, String>> {
        ensureLoaded()
        return entries.map { mapOf("id" to it.id, "label" to (it.label["ko"] ?: it.id), "category" to it.category) }
    }

    /**
     * 수정 의도 판별
     */
    fun isEditRequest(text: String): Boolean {
        // Each keyword is matched as a substring of the lowercased text.
        val lower = text.lowercase()
        return editKeywords.any { lower.contains(it) }
    }

    /**
     * 로컬 파일 저장
     */
    fun exportTemplate(templateId: String, lang: String, outputDir: String): String? {
        val html = renderTemplate(templateId, lang) ?: return null
        val dir = java.io.File(outputDir)
        if (!dir.exists()) dir.mkdirs()
        // The file name uses its own filter, which also keeps dots, separate from the id cleaning
        // inside renderTemplate.
        val file = java.io.File(dir, "${templateId.replace(Regex("[^a-zA-Z0-9._-]"), "")}.html")
        // An existing file with the same name is overwritten.
        file.writeText(html)
        return file.absolutePath
    }
}
