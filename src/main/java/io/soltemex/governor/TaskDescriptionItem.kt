/*
 * Appends the single string task_description to whatever JSON array is being built.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

private val TaskDescriptionItem: JsonArrayBuilder.() -> Unit = {
    add("task_description")
}
