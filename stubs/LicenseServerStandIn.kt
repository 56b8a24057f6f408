/*
 * STAND-IN — not the real service. A local replacement for the licence server that LicenseRoutes
 * calls (SOLTEMEX_LICENSE_SERVER, e.g. http://127.0.0.1:8791/api/v1/license). It refuses every
 * request — activate, deactivate, status or anything else — in the shape LicenseRoutes reads
 * ({"success": false, "error": {"code", "message"}}). It makes no key and lets no key pass.
 *
 * Start: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=io.soltemex.stubs.LicenseServerStandInKt -Dexec.args=8791`
 * (port from the first argument, else STANDIN_LICENSE_PORT, else 8791; it binds 127.0.0.1 only).
 */
package io.soltemex.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("STANDIN_LICENSE_PORT")?.toIntOrNull() ?: 8791
    startLicenseServerStandIn(port).start(wait = true)
}

/** Builds the refusing licence server on 127.0.0.1:[port]; the caller starts and stops it. */
fun startLicenseServerStandIn(port: Int): ApplicationEngine = embeddedServer(Netty, port = port, host = "127.0.0.1") {
    routing {
        route("{path...}") {
            handle {
                val body = buildJsonObject {
                    put("success", false)
                    putJsonObject("error") {
                        put("code", "LICENSE_REFUSED")
                        put("message", "This licence server stand-in refuses every request (${call.request.path().substringAfterLast('/')}).")
                    }
                }
                call.respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.OK)
            }
        }
    }
}
