/*
 * Fills a JSON object builder with one text field and a list of numeric fields read from a source
 * object, writing defaults where values are absent.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Copy primary field + numeric fields from the source object */
internal class FieldCopyBuilder(
    private val name: String,
    private val source: JsonObject,
    private val numericFields: List<String>
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // A missing, non-primitive or JSON null primary field is written as an empty string.
        builder.put(name, (source[name] as? JsonPrimitive)?.contentOrNull ?: "")
        for (field in numericFields) {
            // A primitive such as "3.5" is parsed to 3.5, while "abc" or a missing field becomes
            // 0.0.
            builder.put(field, (source[field] as? JsonPrimitive)?.doubleOrNull ?: 0.0)
        }
    }
}
