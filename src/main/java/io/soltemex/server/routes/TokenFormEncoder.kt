/*
 * Form-encodes a key/value pair as key=value, URL-encoding both sides.
 */
package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

internal object TokenFormEncoder {
    fun encodePair(pair: Pair<String, String>): CharSequence {
        val (key, value) = pair
        return "${key.encodeURLParameter()}=${value.encodeURLParameter()}"
    }
}
