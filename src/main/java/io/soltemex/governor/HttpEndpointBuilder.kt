/*
 * Builds an Endpoint from a match's method and path under base.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal class HttpEndpointBuilder(val base: String) {
    fun toEndpoint(m: MatchResult): Endpoint {
        val method = m.groupValues[1].uppercase()
        val path = m.groupValues[2]
        // For example, base "/api/" with path "x" collapses "/api//x" to "/api/x".
        val fullPath = if (path.isEmpty()) base
        else "$base/$path".replace("//", "/")
        return Endpoint(method, fullPath)
    }
}
