/*
 * Configures a kotlinx.serialization Json builder to skip unknown keys and to parse leniently,
 * accepting some input that strict JSON rejects.
 */
package io.soltemex.server.routes

import kotlinx.serialization.json.JsonBuilder

// =========================================================================
// JSON 설정 블록
// =========================================================================

object JsonConfigBlock : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.ignoreUnknownKeys = true
        json.isLenient = true
    }
}
