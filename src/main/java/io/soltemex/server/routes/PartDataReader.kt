/*
 * Collects an uploaded file's name and bytes, plus a "scope" form field, from multipart parts into
 * caller-owned Ref holders, one part per handlePart call.
 */
package io.soltemex.server.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import kotlin.jvm.internal.Ref

/**
 * Reads multipart PartData items and stores the file name, file bytes and scope into Ref objects.
 */
private class PartDataReader(
    private val fileName: Ref.ObjectRef<String?>,
    private val fileBytes: Ref.ObjectRef<ByteArray?>,
    private val scope: Ref.ObjectRef<String?>
) {
    suspend fun handlePart(part: PartData) {
        when (part) {
            is PartData.FileItem -> {
                fileName.element = part.originalFileName
                // A later file part overwrites the earlier name and bytes, and the whole stream is
                // read into memory.
                fileBytes.element = part.streamProvider().readBytes()
            }
            is PartData.FormItem -> {
                // Form fields other than "scope" are ignored; the last scope value wins.
                when (part.name) {
                    "scope" -> scope.element = part.value
                }
            }
            else -> {}
        }
        // Every part is disposed after handling, whatever its type.
        part.dispose()
    }
}
