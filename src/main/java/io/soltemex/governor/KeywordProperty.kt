/*
 * Adds a "keyword" property object whose fields are filled in by applying KeywordSchema inside it.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

private val KeywordProperty: JsonObjectBuilder.() -> Unit = {
    putJsonObject("keyword") {
        KeywordSchema()
    }
}
