package io.soltemex.hlw.patch

/** Transform 노드의 변환 명령 교체. */
data class TransformPatch(
    val transform: String?
)
