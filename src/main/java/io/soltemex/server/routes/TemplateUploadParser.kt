/*
 * Collects the parts of a multipart template upload into Ref.ObjectRef holders that the caller
 * owns, so the values outlive each call. Each call handles one part. A file part stores its
 * original name and bytes, and a known form field fills its matching holder. Unknown fields and
 * other part kinds are ignored, and a repeated field overwrites the earlier value.
 */
package io.soltemex.server.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import kotlin.jvm.internal.Ref

/**
 * TemplateUploadParser
 *
 * PartData → 파일 또는 폼 필드 파싱
 */
private class TemplateUploadParser(
    private val fileName: Ref.ObjectRef<String?>,
    private val fileBytes: Ref.ObjectRef<ByteArray?>,
    private val name: Ref.ObjectRef<String?>,
    private val plugin: Ref.ObjectRef<String?>,
    private val visibility: Ref.ObjectRef<String?>,
    private val projectId: Ref.ObjectRef<String?>,
    private val description: Ref.ObjectRef<String?>,
    private val fillableCells: Ref.ObjectRef<String?>,
) {
    suspend operator fun invoke(part: PartData) {
        when (part) {
            is PartData.FileItem -> {
                fileName.element = part.originalFileName
                // The whole file stream is read into memory.
                fileBytes.element = part.streamProvider().readBytes()
            }
            is PartData.FormItem -> {
                when (part.name) {
                    "name" -> name.element = part.value
                    "plugin" -> plugin.element = part.value
                    "visibility" -> visibility.element = part.value
                    "project_id" -> projectId.element = part.value
                    "description" -> description.element = part.value
                    "fillable_cells" -> fillableCells.element = part.value
                }
            }
            else -> {}
        }
        // Every part is disposed after its value is copied, whatever its kind.
        part.dispose()
    }
}
