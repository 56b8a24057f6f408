/*
 * Declares task_description only as a string type; unlike the keyword schema, it adds no
 * description.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal val TaskDescriptionSchema: JsonObjectBuilder.() -> Unit = {
    put("type", "string")
}
