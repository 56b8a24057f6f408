/*
 * Adds a "task_description" property object, filled by TaskDescriptionSchema, in the same way as
 * the keyword property builder.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

private val TaskDescriptionProperty: JsonObjectBuilder.() -> Unit = {
    putJsonObject("task_description") {
        TaskDescriptionSchema()
    }
}
