package io.soltemex.governor

/**
 * 채팅에 보일 한국어 안내 문구
 */
object KoreanResponseTemplates {

    /** Draft 생성 확인 메시지 — 값이 없는 줄은 뺀다 */
    fun draftCreated(typeLabel: String, complexity: String, path: String?, target: String?): String = buildString {
        appendLine("📝 $typeLabel Draft를 생성했습니다. (복잡도: $complexity)")
        if (!path.isNullOrBlank()) appendLine("- 대상: $path")
        if (!target.isNullOrBlank()) appendLine("- 요약: ${target.take(200)}")
        append("내용을 확인하고 Seal을 찍으면 실행합니다.")
    }
}
