package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.config.JwtVerifierHolder
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 세션 라우트 등록
 *
 * 세션 터미널 WebSocket 라우트
 * - /sessions/{id}/terminal → WebSocket 터미널 접속
 */
fun registerRoutes(route: Route) {
    route.route("/sessions/{id}") {
        webSocket("/terminal") {
            // The token is read from the query string, not a header. A missing token becomes
            // blank, which verifyToken rejects.
            val token = call.request.queryParameters["token"] ?: ""

            val principal = authenticateToken(token)
            if (principal == null) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Unauthorized"))
                return@webSocket
            }

            val sessionId = call.parameters["id"]!!
            val terminalId = call.request.queryParameters["tid"] ?: "main"

            ServiceRegistry.sessionService().ensureSession(sessionId)
            if (!ServiceRegistry.sessionService().isOwner(principal.userId, sessionId)) {
                close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Not session owner"))
                return@webSocket
            }

            val sessionCtx = SwissKnifeContextRegistry.get(sessionId)
            // Prefer the working directory from the session's sandbox context. Otherwise use the
            // user's home sandbox, and only then create a per-session sandbox.
            val workDir = sessionCtx?.workingDir ?: run {
                val sandbox = ServiceRegistry.sandboxManager().getUserHome(principal.userId)
                    ?: ServiceRegistry.sandboxManager().getOrCreateSession(principal.userId, sessionId)
                sandbox.path
            }

            val terminal = try {
                ServiceRegistry.terminalManager().createTerminal(sessionId, terminalId, workDir)
            } catch (e: Exception) {
                send(Frame.Text(
                    Json.encodeToString(TerminalMessage(type = "error", message = "Failed to create terminal: ${e.message}"))
                ))
                close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, "Terminal creation failed"))
                return@webSocket
            }

            println("[TERMINAL-WS] Connected: session=$sessionId, terminal=$terminalId, user=${principal.userId}")

            // Output already buffered for this terminal is sent before the live stream starts.
            val initial = terminal.task.readOutput(100)
            if (initial.isNotBlank()) {
                send(Frame.Text(Json.encodeToString(TerminalMessage(type = "output", data = initial))))
            }

            // 터미널 출력을 WebSocket으로 전달
            val outputJob = launch(Dispatchers.IO) {
                val buf = ByteArray(4096)
                try {
                    while (isActive && terminal.isAlive()) {
                        // This is a blocking read, which is why the job runs on Dispatchers.IO. A
                        // return of -1 (end of stream) or 0 ends the loop.
                        val bytesRead = terminal.inputStream.read(buf)
                        if (bytesRead <= 0) break
                        val text = String(buf, 0, bytesRead, Charsets.UTF_8)
                        terminal.task.appendOutput(text)
                        send(Frame.Text(Json.encodeToString(TerminalMessage(type = "output", data = text))))
                    }
                } catch (_: Exception) {
                }
                // The exit message is sent only when the loop ended on its own, not after the job
                // was cancelled on disconnect.
                if (isActive) {
                    try {
                        send(Frame.Text(Json.encodeToString(TerminalMessage(type = "exit", exitCode = 0))))
                    } catch (_: Exception) {
                    }
                }
            }

            try {
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            try {
                                // Text that doesn't parse as a TerminalMessage is written to the
                                // terminal verbatim. Unknown message types are ignored.
                                val msg = Json.decodeFromString<TerminalMessage>(text)
                                when (msg.type) {
                                    "input" -> msg.data?.let { terminal.writeText(it) }
                                    "resize" -> terminal.resize(msg.cols ?: 120, msg.rows ?: 30)
                                }
                            } catch (_: Exception) {
                                terminal.writeText(text)
                            }
                        }
                        is Frame.Binary -> {
                            terminal.writeBytes(frame.readBytes())
                        }
                        else -> {}
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Once the incoming loop ends, the client is gone, so the output job is cancelled.
                outputJob.cancel()
                println("[TERMINAL-WS] Disconnected: session=$sessionId, terminal=$terminalId")
            }
        }
    }
}

/**
 * 인라인 토큰 인증 확인 (WebSocket 등에서 사용)
 *
 * @param token JWT 토큰 (Bearer 접두사 없이)
 * @return UserPrincipal or null
 */
fun authenticateToken(token: String): UserPrincipal? {
    return verifyToken(token)
}

private fun verifyToken(token: String): UserPrincipal? {
    if (token.isBlank()) return null
    return try {
        val jwt = JwtVerifierHolder.verifier().verify(token)
        // Tokens without a userId claim are rejected. A missing roles claim defaults to ["user"].
        val userId = jwt.getClaim("userId").asString() ?: return null
        val roles = jwt.getClaim("roles").asList(String::class.java) ?: listOf("user")
        UserPrincipal(userId = userId, roles = roles)
    } catch (e: Exception) {
        // Any verification failure yields null, which the caller answers with VIOLATED_POLICY.
        null
    }
}
