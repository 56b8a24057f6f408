/*
 * Works in one pass over the trimmed text. A JSON parse is tried only when the text opens with a
 * brace or bracket; otherwise, or if that parse fails, the table heuristic is tried. Null is
 * returned whenever neither fits.
 */
package io.soltemex.execution.impl.swissknife

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 셸 stdout 을 구조화한다.
 *
 * - stdout 전체가 JSON 객체/배열이면 그 JSON
 * - 공백으로 나뉜 표 (헤더 1줄 + 같은 열 수의 행) 이면 {"columns": [...], "rows": [{…}]}
 * - 그 외 null
 */
object OutputStructurer {

    fun structure(stdout: String): JsonElement? {
        val text = stdout.trim()
        if (text.isEmpty()) return null
        if (text.startsWith("{") || text.startsWith("[")) {
            // A failed parse falls through rather than returning, so bracket-led output can still
            // be read as a table.
            runCatching { return Json.parseToJsonElement(text) }
        }
        val lines = text.lines().filter { it.isNotBlank() }
        if (lines.size < 2) return null
        val header = lines.first().trim().split(Regex("\\s+"))
        if (header.size < 2) return null
        // The split limit is the header size, so the last column keeps inner spaces: header "NAME
        // SIZE PATH" with row "a 10 my file" gives PATH "my file". A row with fewer fields rejects
        // the whole table.
        val rows = lines.drop(1).map { it.trim().split(Regex("\\s+"), header.size) }
        if (rows.any { it.size != header.size }) return null
        return buildJsonObject {
            put("columns", kotlinx.serialization.json.JsonArray(header.map { JsonPrimitive(it) }))
            put("rows", kotlinx.serialization.json.JsonArray(rows.map { row ->
                JsonObject(header.zip(row).associate { (k, v) -> k to JsonPrimitive(v) })
            }))
        }
    }
}
