package io.soltemex.governor

object FileNameExtractor : (ConversationalGovernor.FileEntry) -> CharSequence {
    override fun invoke(file: ConversationalGovernor.FileEntry): CharSequence {
        // For example, "a/b/c.txt" gives "c.txt"; with no slash the whole path is returned.
        return file.path.substringAfterLast('/')
    }
}
