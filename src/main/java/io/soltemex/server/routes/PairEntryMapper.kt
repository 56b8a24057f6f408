/*
 * Function object that turns a Path into a SandboxFileEntry by passing its fixed pair and info to
 * FileWalk.toFileEntry.
 */
package io.soltemex.server.routes

import io.soltemex.sandbox.SandboxInfo
import java.nio.file.Path

internal class PairEntryMapper(
    private val pair: Pair<String, Path>,
    private val info: SandboxInfo
) : (Path) -> SandboxFileEntry {
    override fun invoke(it: Path) = FileWalk.toFileEntry(pair, info, it)
}
