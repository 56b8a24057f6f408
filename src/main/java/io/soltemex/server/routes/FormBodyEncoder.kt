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
}
