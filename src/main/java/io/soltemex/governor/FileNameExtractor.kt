/*
 * Maps a file entry to its last path segment, e.g. "src/a/B.kt" becomes "B.kt".
 */
package io.soltemex.governor

object FileNameExtractor : (FileEntry) -> CharSequence {
    override fun invoke(file: FileEntry): CharSequence {
        return file.path.substringAfterLast('/')
    }
}
