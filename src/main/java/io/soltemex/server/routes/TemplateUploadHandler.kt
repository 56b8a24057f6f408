/*
 * Handles a multipart template upload for an authenticated route. After a community-limit check,
 * it collects the file and form fields, resolves a name, plugin category and visibility, and
 * checks visibility access, responding with an error and stopping at the first failed step. The
 * upload is then written to a temp file so placeholders can be extracted and the template imported
 * into the current TemplateStore instance, and the temp file is deleted afterwards.
 */
package io.soltemex.server.routes

import io.ktor.http.content.streamProvider
import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.templates.Visibility

/**
 * Multipart template upload handler: reads the file and form fields, validates plugin,
 * visibility and access, then registers the template and responds with it.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleTemplateUpload() {
    val call = context
    // A denied template-access check ends the request with 402 before the body is read, carrying
    // the limit's own code and message.
    CommunityLimits.checkTemplateAccess().takeIf { !it.allowed }?.let {
        call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.error<Unit>(ApiError(it.code, it.message)))
        return
    }
    val principal = call.authentication.principal<UserPrincipal>()!!
    val multipart = call.receiveNullable<MultiPartData>()
        ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(kotlin.reflect.typeOf<MultiPartData>())

    var fileName: String? = null
    var fileBytes: ByteArray? = null
    var requestedPlugin: String? = null
    var templateType: String? = null
    var requestedVisibility: String? = null
    var groupId: String? = null
    var description: String? = null
    var fillableCellsJson: String? = null
    // Fields are gathered in part order; if several parts share a name or several files are sent,
    // the last one wins.
    multipart.forEachPart { part ->
        when (part) {
            is PartData.FileItem -> {
                fileName = part.originalFileName
                fileBytes = part.streamProvider().readBytes()
            }
            is PartData.FormItem -> when (part.name) {
                "plugin" -> requestedPlugin = part.value
                "template_type" -> templateType = part.value
                "visibility" -> requestedVisibility = part.value
                "group_id" -> groupId = part.value
                "description" -> description = part.value
                "fillable_cells" -> fillableCellsJson = part.value
            }
            else -> {}
        }
        // Each part is disposed after its value is copied out, so the file bytes must be read
        // before this point.
        part.dispose()
    }

    // Both the bytes and the original file name must be present; a file part without a name is
    // treated as no file.
    if (fileBytes == null || fileName == null) {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error<TemplateDto>(ApiError("NO_FILE", "File is required")))
        return
    }

    // Template name is the uploaded file name without its extension.
    val plugin = fileName!!.substringBeforeLast(".").trim()

    // An explicit template type or plugin wins; otherwise it is inferred from the file extension.
    val category = templateType
        ?: requestedPlugin?.trim()
        ?: TemplateRoutes.extensionCategory(fileName!!)
    // This is null only when neither template_type nor plugin was sent and the file extension is
    // not recognised.
    if (category == null) {
        call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<TemplateDto>(ApiError("UNKNOWN_PLUGIN",
                "plugin must be one of word/powerpoint/spreadsheet, or upload a .docx/.pptx/.xlsx file")))
        return
    }

    val visibilityParsed = try {
        // A missing visibility field defaults to personal; an unparsable value is reported with
        // the parser's message.
        Visibility.fromString(requestedVisibility ?: "personal")
    } catch (e: IllegalArgumentException) {
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error<TemplateDto>(ApiError("INVALID_VISIBILITY", e.message ?: "")))
        return
    }

    // A non-null ApiError from the access check means the caller may not use this visibility or
    // group.
    TemplateRoutes.checkVisibilityAccess(principal, visibilityParsed, groupId)?.let {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.error<TemplateDto>(it))
        return
    }

    // The suffix ends with the uploaded file name, so the temp file keeps the upload's extension.
    val tempFile = java.io.File.createTempFile("tpl-upload-", "-$fileName")
    try {
        tempFile.writeBytes(fileBytes!!)
        // Extraction failures are non-fatal; the template is then registered
        // without placeholders.
        val placeholders = runCatching {
            io.soltemex.templates.PlaceholderExtractor.extract(tempFile, category)
        }.getOrDefault(emptyList())
        val cells: List<io.soltemex.templates.FillableCell> =
            if (fillableCellsJson == null) emptyList()
            else runCatching {
                kotlinx.serialization.json.Json.decodeFromString(
                    kotlinx.serialization.builtins.ListSerializer(
                        io.soltemex.templates.FillableCell.serializer()),
                    fillableCellsJson!!)
            }.getOrThrow()

        val metadata = io.soltemex.templates.TemplateStore.currentInstance().importTemplate(
            file = tempFile,
            name = plugin,
            plugin = category,
            visibility = visibilityParsed,
            ownerId = principal.userId,
            projectId = groupId,
            variables = placeholders,
            fillableCells = cells,
            description = description,
        )
        call.respond(HttpStatusCode.Created, ApiResponse.success(TemplateRoutes.toTemplateDto(metadata)))
    } catch (e: IllegalArgumentException) {
        // This handler comes before the general Exception handler, so argument errors from
        // decoding or import are answered as client errors rather than 500.
        call.respond(HttpStatusCode.BadRequest, ApiResponse.error<TemplateDto>(ApiError("REGISTER_FAILED", e.message ?: "Invalid template")))
    } catch (e: Exception) {
        call.respond(HttpStatusCode.InternalServerError, ApiResponse.error<TemplateDto>(ApiError("REGISTER_ERROR", e.message ?: "Registration failed")))
    } finally {
        // This removes the temp file whether the import succeeded or failed.
        tempFile.delete()
    }
}
