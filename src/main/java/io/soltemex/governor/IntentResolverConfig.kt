package io.soltemex.governor

/**
 * 규칙 기반 의도 해석 설정 — 행동별 키워드, 복잡도 기준, 계획 임계값
 *
 * 키워드는 소문자로 비교하며 부분 일치로 찾는다. 행동은 executeKeywords → writeKeywords →
 * analyzeKeywords → researchKeywords 순서로 먼저 맞은 것을 고른다.
 */
data class IntentResolverConfig(
    val chatPatterns: List<Regex> = listOf(
        // 한글은 단어 문자라서 \b 는 영어 인사에만 붙인다 ("안녕하세요", "감사합니다")
        Regex("""^\s*(안녕|하이|ㅎㅇ|고마워|감사|수고|(hi|hello|hey|thanks|thank you|good (morning|night))\b).{0,20}$""", RegexOption.IGNORE_CASE)
    ),
    val executeKeywords: List<String> = listOf("실행", "돌려", "빌드", "배포", "설치", "run ", "execute", "build", "deploy", "install"),
    val writeKeywords: List<String> = listOf("작성", "만들", "생성", "수정", "고쳐", "추가", "바꿔", "삭제", "write", "create", "edit", "fix", "add", "update", "implement", "delete"),
    val analyzeKeywords: List<String> = listOf("분석", "리뷰", "검토", "점검", "analyze", "analyse", "review", "inspect", "audit"),
    val researchKeywords: List<String> = listOf("찾아", "검색", "조사", "보여", "읽어", "목록", "알려", "search", "find", "read", "show", "list", "look"),
    /** 여러 단계를 잇는 말 — 하나당 단계 하나를 더한다 */
    val stepConnectors: List<String> = listOf("그리고", "그 다음", "다음에", "후에", "한 뒤", "then", "after that", "and then", "finally"),
    /** 이 길이를 넘으면 한 단계 더 복잡하게 본다 */
    val longMessageChars: Int = 300,
    /** 이 복잡도 이상이면 계획(needsPlan)을 세운다 */
    val planThreshold: ResolvedIntent.Complexity = ResolvedIntent.Complexity.MODERATE,
    /** 이력에서 참고할 앞선 요청 수 */
    val maxHistorySteps: Int = 5
)
