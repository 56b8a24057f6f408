/*
 * Installs Ktor ContentNegotiation with a kotlinx JSON codec that pretty-prints output, accepts
 * lenient input, ignores unknown keys and writes properties that are left at default values.
 */
package io.soltemex.server.config

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import kotlinx.serialization.json.Json

/*
 * Content Negotiation Configuration
 *
 * JSON serialization 설정.
 */

fun install(app: Application) {
    app.install(ContentNegotiation) {
        json(Json {
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        })
    }
}
