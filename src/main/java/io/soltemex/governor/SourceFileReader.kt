package io.soltemex.governor

import java.io.File

/**
 * Converts a File to a SourceFile holding its path and text content.
 */

internal object SourceFileReader {

    /**
     * relativePath is the path as the File was built, not resolved against anything. Reads the
     * whole file as UTF-8 and throws if it cannot be read.
     */
    fun readFileSource(file: File): SourceFile =
        SourceFile(path = file.path, content = file.readText())
}
