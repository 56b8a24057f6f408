package io.soltemex.governor

/**
 * 실행 스펙 — DACS 검토와 SpecExecutor 실행의 대상
 *
 * @property id 스펙 식별자
 * @property name 사람이 읽는 이름
 * @property description 무엇을 하는지 (검토자가 읽는다)
 */
data class Spec(
    val id: String,
    val name: String,
    val description: String
)
