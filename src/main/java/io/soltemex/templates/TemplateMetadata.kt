package io.soltemex.templates

import kotlinx.serialization.Serializable

/**
 * 문서 템플릿 메타데이터.
 *
 * @property name         템플릿 이름 (공백 불가)
 * @property plugin       문서 종류 — "word" | "powerpoint" | "spreadsheet"
 * @property visibility   접근 범위 (PROJECT이면 projectId 필수)
 * @property ownerId      소유자 ID
 * @property projectId    프로젝트 ID. visibility=PROJECT일 때 필수
 * @property variables    템플릿 변수 목록
 * @property fillableCells 채울 셀 목록
 * @property description  선택적 설명
 * @property createdAt    생성 시각
 * @property ext          실제 파일 확장자 — "docx" | "pptx" | "xlsx" | "xlsm"
 */
@Serializable
data class TemplateMetadata(
    val name: String,
    val plugin: String,
    val visibility: Visibility,
    val ownerId: String,
    val projectId: String? = null,
    val variables: List<String> = emptyList(),
    val fillableCells: List<FillableCell> = emptyList(),
    val description: String? = null,
    val createdAt: String,
    val ext: String
) {
    init {
        // Only PROJECT needs a projectId. Other visibilities may still carry one, and an empty
        // string counts as present.
        require(!(visibility == Visibility.PROJECT && projectId == null)) {
            "visibility=PROJECT requires projectId"
        }
        // Whitespace-only names are rejected too. Any failed check throws
        // IllegalArgumentException.
        require(name.isNotBlank()) { "name must not be blank" }
        require(plugin in PLUGIN_KINDS) { "plugin must be one of $PLUGIN_KINDS, got '$plugin'" }
        // The extension is checked against every plugin's list combined, so "xlsx" passes even
        // when plugin is "word".
        require(ext in EXT_FOR_PLUGIN.values.flatten()) { "ext '$ext' is not supported" }
    }

    companion object {
        val PLUGIN_KINDS = setOf("word", "powerpoint", "spreadsheet")
        val EXT_FOR_PLUGIN = mapOf(
            "word"        to listOf("docx"),
            "powerpoint"  to listOf("pptx"),
            "spreadsheet" to listOf("xlsx", "xlsm")
        )
    }
}
