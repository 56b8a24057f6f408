package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Transform 노드의 처리 힌트. 워크플로우 JSON에서는 소문자로 쓴다 ("extract", "filter", ...).
 */
@Serializable
enum class TransformHint {
    @SerialName("extract") EXTRACT,
    @SerialName("filter") FILTER,
    @SerialName("aggregate") AGGREGATE,
    @SerialName("map") MAP,
    @SerialName("sort") SORT,
    @SerialName("merge") MERGE,
    @SerialName("parse") PARSE,
    @SerialName("format") FORMAT
}
