/*
 * Returns the keys of the sections whose keywords a query never mentions. unmatchedSectionKeys
 * lowercases the query once, then tests each rule in the fixed sectionRules list by plain
 * substring search. Rules flagged alwaysIncludeIfEmpty are skipped, so richformat and filepreview
 * never appear in the result.
 */
package io.soltemex.governor

/**
 * 섹션 선정 결정론적 로직
 *
 * 쿼리에 키워드가 하나도 나오지 않는 섹션의 키를 돌려준다.
 * alwaysIncludeIfEmpty 섹션(richformat/filepreview)은 판단 대상에서 제외.
 */
object SectionSelector {

    /**
     * 키워드가 매칭되지 않은 섹션 키 (빈 쿼리는 빈 집합)
     */
    fun unmatchedSectionKeys(query: String): Set<String> {
        // A blank query reports no sections at all, rather than every section.
        if (query.isBlank()) return emptySet()
        // Every keyword is already lowercase, so lowering only the query is enough. Matching finds
        // substrings, so "reporting" contains "repo" and counts as an embed match.
        val lower = query.lowercase()
        val missing = mutableSetOf<String>()

        for (rule in sectionRules) {
            if (rule.alwaysIncludeIfEmpty) continue  // 항상 포함 섹션은 여기서 판단 안 함
            // Example: "2024 월별 매출" matches timeseries through "2024" and "월별", so the result is
            // office, gallery, embed and map, in rule order.
            if (rule.keywords.none { lower.contains(it) }) {
                missing.add(rule.key)
            }
        }
        return missing
    }

    /**
     * One word can satisfy several rules. "관광" is in both gallery and map, and "docx" is in both
     * office and filepreview.
     */
    private val sectionRules = listOf(
        SectionRule("office", listOf(
            "워드", "word", "docx", "문서", "보고서", "엑셀", "excel", "xlsx",
            "스프레드시트", "spreadsheet", "양식", "파워포인트", "powerpoint",
            "pptx", "ppt", "슬라이드", "발표자료", "프레젠테이션"
        )),
        SectionRule("richformat", listOf(
            "차트", "chart", "그래프", "graph", "시각화", "visual",
            "다이어그램", "diagram", "mermaid", "플로우차트", "flowchart",
            "수식", "formula", "latex", "katex", "방정식"
        ), alwaysIncludeIfEmpty = true),
        SectionRule("gallery", listOf(
            "이미지", "image", "사진", "photo", "갤러리", "gallery",
            "그림", "picture", "건축", "관광", "명소"
        )),
        SectionRule("embed", listOf(
            "유튜브", "youtube", "영상", "video", "동영상",
            "github", "깃허브", "레포", "repo"
        )),
        SectionRule("map", listOf(
            "지도", "map", "위치", "location", "장소", "place",
            "주소", "address", "경로", "route",
            "관광", "여행", "맛집", "카페", "호텔",
            "좌표", "gps"
        )),
        SectionRule("filepreview", listOf(
            "파일", "file", "다운로드", "download", "미리보기", "preview",
            "docx", "xlsx", "pdf", "csv"
        ), alwaysIncludeIfEmpty = true),
        SectionRule("timeseries", listOf(
            // 시계열/추이 키워드
            "시계열", "추이", "동향", "trend", "추세",
            // 기간 키워드
            "기간", "period", "연도별", "월별", "분기별", "주별", "일별",
            "전년", "작년", "올해", "지난해", "최근", "역대",
            // 연도 패턴
            "2020", "2021", "2022", "2023", "2024", "2025", "2026",
            // 변화 패턴 키워드
            "증감", "변화", "성장", "하락"
        ))
    )

    private data class SectionRule(
        val key: String,
        val keywords: List<String>,
        val alwaysIncludeIfEmpty: Boolean = false
    )
}
