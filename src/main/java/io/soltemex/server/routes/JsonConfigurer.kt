/*
 * Makes JSON encoding leave out properties that still hold their default values.
 */
package io.soltemex.server.routes

import kotlinx.serialization.json.JsonBuilder

internal fun JsonBuilder.configure() {
    encodeDefaults = false
}
