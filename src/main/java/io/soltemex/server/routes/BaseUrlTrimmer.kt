/*
 * Returns a regex match's first capture group with every trailing slash stripped.
 */
package io.soltemex.server.routes

import kotlin.text.MatchResult

internal object BaseUrlTrimmer {
    fun extractBaseUrl(matchResult: MatchResult): String = matchResult.groupValues[1].trimEnd('/')
}
