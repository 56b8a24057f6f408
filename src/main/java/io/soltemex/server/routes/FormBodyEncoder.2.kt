package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

/**
 * Form body encoding helper for the token POST.
 */
object FormBodyEncoder {
    // Encodes one key/value pair as a URL-encoded form field "key=value".
    fun encodePair(pair: Pair<String, String>): CharSequence {
        // Both sides are encoded so that '&' or '=' inside them can't split fields.
        val key = pair.first.encodeURLParameter()
        val value = pair.second.encodeURLParameter()
        return "$key=$value"
    }
}
