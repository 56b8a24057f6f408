package io.soltemex.templates

import kotlinx.serialization.Serializable

/**
 * 템플릿에서 사용자가 채울 셀 1개 (업로드 시 fillable_cells JSON 으로 받는다).
 *
 * @property cell  셀 주소 (예: "B3")
 * @property sheet 시트 이름 (spreadsheet 전용, 없으면 첫 시트)
 * @property label 화면에 보일 이름
 */
@Serializable
data class FillableCell(
    val cell: String,
    val sheet: String? = null,
    val label: String? = null
)
