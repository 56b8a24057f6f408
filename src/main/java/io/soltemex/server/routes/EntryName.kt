/*
 * Function object that maps a sandbox file entry to its name.
 */
package io.soltemex.server.routes

internal object EntryName : (SandboxFileEntry) -> String {
    override fun invoke(it: SandboxFileEntry) = it.name
}
