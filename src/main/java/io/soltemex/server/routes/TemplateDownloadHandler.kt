/*
 * Serves one stored template file as a download. It checks the community quota, reads the caller's
 * principal and the visibility, plugin and name parameters, looks up matching metadata in the
 * current TemplateStore, resolves that metadata to a file on disk and sends the file's bytes. Each
 * failure responds with an ApiResponse error and returns early, so a later step runs only after
 * every earlier check has passed.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.templates.TemplateStore
import io.soltemex.templates.Visibility

import java.io.File

/**
 * 템플릿 단건 다운로드 핸들러 — 파일 바이트를 Content-Type + Content-Disposition
 * 과 함께 응답.
 *
 * Returns:
 *   - 200 bytes of file (docx/pptx/xlsx/xlsm, otherwise octet-stream)
 *   - 402 if the community quota check fails
 *   - 400 if [visibility] param is invalid
 *   - 404 if template not found
 *   - 404 with code "FILE_MISSING" if metadata present but file deleted
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.downloadTemplate() {
    // The quota check runs before the principal or any parameter is read, so a refused request
    // gets 402 whatever its other inputs are.
    val quota = CommunityLimits.checkTemplateAccess()
    if (!quota.allowed) {
        call.respond(
            HttpStatusCode(402, "Payment Required"),
            ApiResponse.error(ApiError(quota.code, quota.message)),
        )
        return
    }

    // The non-null assertion means this handler expects to be mounted behind authentication that
    // sets a UserPrincipal.
    val principal = call.principal<UserPrincipal>()!!

    // A missing visibility parameter also throws inside this try, so it yields 400 too, with the
    // error message being the text "null".
    val visibility = try {
        Visibility.fromString(call.parameters["visibility"]!!)
    } catch (e: Exception) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error(
                ApiError("INVALID_VISIBILITY", call.parameters["visibility"].toString())
            ),
        )
        return
    }
    val plugin = call.parameters["plugin"]!!
    val name = call.parameters["name"]!!

    // The lookup is scoped by owner id and, when present, by project id as a string. Visibility is
    // passed only as preferredVisibility.
    val meta = TemplateStore.currentInstance().findMetadata(
        name = name,
        plugin = plugin,
        ownerId = principal.userId,
        projectId = principal.projectId?.toString(),
        preferredVisibility = visibility,
    ) ?: run {
        call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("NOT_FOUND", "Template '$name' not found")),
        )
        return
    }

    val file: File = TemplateStore.currentInstance().resolveFile(meta)
    // A metadata record can exist without its file, so this check gives a 404 response instead of
    // letting readBytes throw below.
    if (!file.exists()) {
        call.respond(
            HttpStatusCode.NotFound,
            ApiResponse.error(ApiError("FILE_MISSING", "Template file is missing on disk")),
        )
        return
    }

    // The extension is matched ignoring case, so "DOCX" gets the Word type. Unknown extensions
    // fall back to octet-stream.
    val contentType = when (meta.ext.lowercase()) {
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "xlsx", "xlsm" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        else -> "application/octet-stream"
    }

    // This header must be set before respondBytes sends the response. The download name is rebuilt
    // from the metadata, so name "report" with ext "docx" gives report.docx.
    call.response.header(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment
            .withParameter(ContentDisposition.Parameters.FileName, "${meta.name}.${meta.ext}")
            .toString(),
    )
    // The whole file is read into memory before it is sent.
    val bytes = file.readBytes()
    call.respondBytes(bytes, ContentType.parse(contentType))
}
