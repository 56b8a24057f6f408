package io.soltemex.server.routes

import io.soltemex.templates.FillableCell
import kotlinx.serialization.Serializable

/**
 * 양식 응답 DTO — TemplateMetadata 에서 visibility 를 소문자 문자열로 바꾼 형태.
 */
@Serializable
data class TemplateDto(
    val name: String,
    val plugin: String,
    val visibility: String,
    val ownerId: String,
    val projectId: String? = null,
    val variables: List<String> = emptyList(),
    val fillableCells: List<FillableCell> = emptyList(),
    val description: String? = null,
    val createdAt: String,
    val ext: String
)
