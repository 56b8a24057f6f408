/*
 * Appends each string from the given list, in list order, to a JSON array builder as a string
 * element.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Build string array */
internal class StringArrayBuilder(
    private val items: List<String>
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(array: JsonArrayBuilder) {
        for (item in items) {
            array.add(item)
        }
    }
}
