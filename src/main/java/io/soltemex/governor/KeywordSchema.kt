/*
 * Describes the keyword value as a JSON string, along with a human-readable description of what it
 * matches.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal val KeywordSchema: JsonObjectBuilder.() -> Unit = {
    put("type", "string")
    put("description", "삭제할 기억을 찾기 위한 키워드 (제목이나 내용의 일부)")
}
