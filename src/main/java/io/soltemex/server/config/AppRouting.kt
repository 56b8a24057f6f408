package io.soltemex.server.config

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.http.content.ignoreFiles
import io.ktor.server.http.content.singlePageApplication
import io.ktor.server.http.content.staticFiles
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.soltemex.server.routes.AppBuilderRoutes
import io.soltemex.server.routes.AuditTelemetryRoutes
import io.soltemex.server.routes.AuthRoutes
import io.soltemex.server.routes.BridgeRoutes
import io.soltemex.server.routes.CoreDataRoutes
import io.soltemex.server.routes.CoreRoutes
import io.soltemex.server.routes.CredentialRoutes
import io.soltemex.server.routes.CronGenerateRoute
import io.soltemex.server.routes.DbExplorerRoutes
import io.soltemex.server.routes.InletMineRoutes
import io.soltemex.server.routes.LlmRoutes
import io.soltemex.server.routes.PipelineEditorRoutes
import io.soltemex.server.routes.PlineRoutes
import io.soltemex.server.routes.ProDesktopRoutes
import io.soltemex.server.routes.ProbeRoutes
import io.soltemex.server.routes.SessionRoutes
import io.soltemex.server.routes.SystemStateRoutes
import io.soltemex.server.routes.TemplateRoutes
import io.soltemex.server.routes.WebSocketInletRoutes
import io.soltemex.server.routes.WebhookRoutes
import java.io.File
import org.slf4j.LoggerFactory

/*
 * Application Routing Configuration
 *
 * 각 라우트는 독립 파일에서 등록되며, 여기서는 조율만 담당.
 */

private val logger = LoggerFactory.getLogger("io.soltemex.server.config.Routing")

/**
 * Installs request logging and registers every route; static frontend serving is added only when a
 * dist directory is found.
 */
fun configure(app: Application) {
    // Request logging
    app.install(CallLogging) {
        level = org.slf4j.event.Level.INFO
    }

    // SPA 정적 파일 디렉토리 탐색
    val distDir = findDistDirectory()
    // With no dist directory, the server runs as a pure API and "/" answers with a plain-text
    // banner.
    if (distDir != null) {
        app.log.info("[SPA] Serving frontend from: {}", distDir.absolutePath)
    }

    app.routing {
        // SPA가 없을 때만 루트 API 메시지 노출
        if (distDir == null) {
            get("/") {
                // Exists only without a frontend; otherwise the single-page app owns "/".
                call.respondText("soltemex v2.2.4554 API")
            }
        }

        // Public plines
        PlineRoutes.registerPlineRoute(this)

        // Cron expression generation (/v1/cron/generate)
        with(CronGenerateRoute) { configure() }

        // All API routes sit under /api/v2, a prefix the single-page fallback below excludes.
        route("/api/v2") {
            // Core
            CoreRoutes.register(this)
            CoreDataRoutes.register(this)

            // Templates
            TemplateRoutes.register(this)

            // Audit Telemetry
            AuditTelemetryRoutes.register(this)

            // System State
            SystemStateRoutes.registerRoutes(this)

            // Auth + Authenticated routes
            AuthRoutes.installAuthenticated(this)

            // LLM Provider
            LlmRoutes.registerLlmRoutes(this)

            // Credential Vault
            CredentialRoutes.register(this)

            // Bridge management
            BridgeRoutes.run { registerRoutes() }

            // WebSocket inlet
            WebSocketInletRoutes.registerRoutes(this)

            // Session
            SessionRoutes.registerRoutes(this)

            // First-run detection probe
            ProbeRoutes.registerProbeRoute(this)

            // DB Explore Routes
            DbExplorerRoutes.mountRoutes(this)

            // Webhook
            WebhookRoutes.register(this)

            // Pro Desktop Edition
            ProDesktopRoutes.registerRoutes(this)

            // Pipeline Editor
            PipelineEditorRoutes.registerRoutes(this)

            // App Builder Routes
            AppBuilderRoutes.registerRoutes(this)

            // InletMine
            InletMineRoutes.mountMineRoute(this)
        }

        // SPA fallback (dist 디렉토리가 있을 때만)
        if (distDir != null) {
            // Built assets are served as plain files from dist/assets.
            staticFiles("/assets", File(distDir, "assets"))
            // Ktor 2.3 answers an ignored file with 403, so an unknown API path gets its 404 here.
            route("/api/{...}") { handle { call.respond(HttpStatusCode.NotFound) } }
            // Any path not matched by the routes above and not ignored below is answered with
            // index.html from disk, not from the classpath.
            singlePageApplication {
                useResources = false
                filesPath = distDir.absolutePath
                defaultPage = "index.html"
                // Without these exclusions, a mistyped API, pline or asset path would get
                // index.html instead of a not-found response.
                // Ktor 2.3 hands the lambda the file path under dist, so the request path is what
                // follows the dist directory.
                ignoreFiles { file ->
                    val uri = file.removePrefix(distDir.absolutePath).replace(File.separatorChar, '/')
                    uri.startsWith("/api/") ||
                    uri.startsWith("/pline/") ||
                    uri.startsWith("/assets/")
                }
            }
        }
    }
}

/**
 * Looks beside the running jar or class directory first, then in the working directory; null
 * disables frontend serving entirely.
 */
private fun findDistDirectory(): File? {
    // 1차: CodeSource 기반 — jar/class 파일 위치에서 dist/ 탐색
    try {
        // Edition's class location gives the place the server code was loaded from.
        val protectionDomain = Edition::class.java.protectionDomain
        val codeSource = protectionDomain?.codeSource
        if (codeSource != null) {
            // Any failure here, including a location that is not a file URI, falls through to the
            // working-directory check.
            val location = File(codeSource.location.toURI())
            // From a jar, dist is looked up next to the jar file; from a class directory, inside
            // it.
            val baseDir = if (location.isFile) location.parentFile else location
            val distDir = File(baseDir, "dist")
            if (distDir.isDirectory) return distDir
        }
    } catch (e: Exception) {
        // CodeSource 접근 실패 시 2차로 폴백
    }

    // 2차: CWD 기반 폴백
    val cwdDist = File("dist")
    // This relative path depends on the directory the process was started from.
    if (cwdDist.isDirectory) return cwdDist

    return null
}
