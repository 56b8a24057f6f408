/*
 * Predicate that is true only for entries whose isDirectory flag is false.
 */
package io.soltemex.server.routes

internal object NonDirectoryFilter : (SandboxFileEntry) -> Boolean {
    override fun invoke(it: SandboxFileEntry) = !it.isDirectory
}
