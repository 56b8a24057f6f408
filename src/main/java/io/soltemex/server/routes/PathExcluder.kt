/*
 * Predicate that rejects one given path and accepts every other path.
 */
package io.soltemex.server.routes

import java.nio.file.Path

internal class PathExcluder(private val excluded: Path) : (Path) -> Boolean {
    /**
     * Path equality does not normalize, so "a/../b" and "b" count as different paths.
     */
    override fun invoke(it: Path) = it != excluded
}
