package io.soltemex.hlw.patch

/** 노드 메모 교체 (null 이면 메모 삭제). */
data class NodeNotesPatch(
    val notes: String?
)
