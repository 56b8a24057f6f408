package io.soltemex.governor

/**
 * 정규식 매칭의 그룹 1과 공백을 제거한 그룹 2를 `A → B` 형태의 문자열로 포맷팅
 */
private val ConditionMatchFormatter: (MatchResult) -> String = {
    "${it.groupValues[1]} → ${it.groupValues[2].trim()}"
}
