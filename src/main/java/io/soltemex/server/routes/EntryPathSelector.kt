/*
 * Function object that maps a sandbox file entry to its path.
 */
package io.soltemex.server.routes

internal object EntryPathSelector : (SandboxFileEntry) -> String {
    override fun invoke(it: SandboxFileEntry) = it.path
}
