/*
 * Writes a fixed name and one numeric value taken from a JSON element into an object builder,
 * under the keys "name" and "value".
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Build a name/value object; non-numeric values become 0.0 */
internal class NamedValueBuilder(
    private val name: String,
    private val element: JsonElement
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", name)
        // Objects, arrays and unparseable primitives fall back to 0.0.
        builder.put("value", (element as? JsonPrimitive)?.doubleOrNull ?: 0.0)
    }
}
