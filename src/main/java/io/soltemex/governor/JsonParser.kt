package io.soltemex.governor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * JSON 텍스트를 Kotlin 값으로 변환 — 객체는 Map, 배열은 List, 문자열은 String,
 * 정수는 Long, 실수는 Double, true/false는 Boolean, null은 null.
 */
object JsonParser {
    fun parse(json: String): Any? = convert(Json.parseToJsonElement(json))

    private fun convert(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { convert(it.value) }
        is JsonArray -> element.map { convert(it) }
        is JsonPrimitive -> when {
            element.isString -> element.content
            element.booleanOrNull != null -> element.booleanOrNull
            element.longOrNull != null -> element.longOrNull
            else -> element.content.toDouble()
        }
    }
}
