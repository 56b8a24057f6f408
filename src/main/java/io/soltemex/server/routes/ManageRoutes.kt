package io.soltemex.server.routes

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 프로젝트 관리(/manage) 응답을 손으로 조립할 때 쓰는 도우미.
 */
object ManageRoutes {
    /** 맵 하나를 JSON 객체 문자열로 — 숫자/불리언은 그대로, 그 밖의 값은 문자열로 */
    fun mapToJson(map: Map<String, Any?>): String = buildJsonObject {
        map.forEach { (key, value) ->
            put(key, when (value) {
                null -> JsonNull
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            })
        }
    }.toString()
}
