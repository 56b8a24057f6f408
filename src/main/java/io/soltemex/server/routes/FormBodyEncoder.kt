package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

/**
 * OAuth token 교환 form body 인코딩 — pair 를 URL-encoded `key=value` 로 변환.
 */
internal object FormBodyEncoder : (Pair<String, String>) -> CharSequence {
    /**
     * Key and value are encoded separately, for example ("k","a&b") gives "k=a%26b".
     */
    override fun invoke(pair: Pair<String, String>): CharSequence =
        "${pair.first.encodeURLParameter()}=${pair.second.encodeURLParameter()}"

    // Encodes one key/value pair as a URL-encoded form field "key=value".
    fun encodePair(pair: Pair<String, String>): CharSequence {
        // Both sides are encoded so that '&' or '=' inside them can't split fields.
        val key = pair.first.encodeURLParameter()
        val value = pair.second.encodeURLParameter()
        return "$key=$value"
    }
}
