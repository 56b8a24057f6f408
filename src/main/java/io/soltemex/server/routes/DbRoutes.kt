/*
 * Registers admin-only HTTP endpoints under /system/db that read, replace and delete the database
 * configuration kept in ServiceRegistry.metaStore, halt the process, and try a candidate
 * connection. Every handler runs inside JWT authentication and then repeats the same admin-role
 * check before doing any work. PUT and the connection test share a password fallback: a blank
 * request password reuses the stored one, so a client can change other fields without resending
 * the secret. Responses never echo the password, only a hasPassword flag.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.model.DbConfig
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.DbConfigRequest
import io.soltemex.server.dto.platform.DbConfigResponse
import io.soltemex.server.dto.platform.DbTestRequest
import io.soltemex.server.dto.platform.DbTestResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * DB 설정 Routes
 * - GET/PUT/DELETE /system/db
 * - POST /system/db/restart, POST /system/db/test
 */
fun Route.dbRoutes() {
    route("/system/db") {
        // The handlers below dereference the principal with !!, which relies on this block having
        // authenticated the call first.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            get {
                val principal = call.principal<UserPrincipal>()!!
                // The role match is an exact, case-sensitive comparison with "admin".
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@get
                }
                val cfg = ServiceRegistry.metaStore.loadDbConfig()
                if (cfg == null) {
                    // With nothing stored, the response describes an H2 default: null url and
                    // user, no password and updatedAt 0.
                    call.respond(ApiResponse.success(DbConfigResponse("H2", null, null, false, 0)))
                } else {
                    call.respond(ApiResponse.success(
                        DbConfigResponse(cfg.type, cfg.url, cfg.user,
                            hasPassword = !cfg.password.isNullOrBlank(),
                            updatedAt = cfg.updatedAt)
                    ))
                }
            }

            put {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@put
                }
                val req = call.receive<DbConfigRequest>()
                // The check runs on the untrimmed, case-sensitive type, so "mysql" or " MYSQL" is
                // rejected. Both POSTGRES spellings pass and are stored as sent.
                val supported = listOf("H2", "MYSQL", "POSTGRES", "POSTGRESQL")
                if (req.type !in supported) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("INVALID_TYPE",
                        "type must be H2/MYSQL/POSTGRES")))
                    return@put
                }
                // Only H2 may omit the url. Every other accepted type needs a non-blank one.
                if (req.type != "H2" && req.url.isNullOrBlank()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error(ApiError("MISSING_URL",
                        "non-H2 type requires url")))
                    return@put
                }
                val existing = ServiceRegistry.metaStore.loadDbConfig()
                // Example: the stored password is "s3cret". A request with "" saves "s3cret",
                // while a request with "new" saves "new". With no stored config and a blank
                // request password, the result is null.
                val effectivePassword = if (req.password.isNullOrBlank()) existing?.password else req.password
                // updatedAt is not passed here, so the response reports whatever DbConfig assigns
                // by default, not a value reloaded from the store.
                val cfg = DbConfig(
                    type = req.type.trim(),
                    url = req.url?.trim(),
                    user = req.user?.trim(),
                    password = effectivePassword?.trim()
                )
                ServiceRegistry.metaStore.saveDbConfig(cfg)
                call.respond(ApiResponse.success(
                    DbConfigResponse(cfg.type, cfg.url, cfg.user,
                        hasPassword = !cfg.password.isNullOrBlank(),
                        updatedAt = cfg.updatedAt)
                ))
            }

            delete {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@delete
                }
                // After this, GET falls back to the H2 default response.
                ServiceRegistry.metaStore.deleteDbConfig()
                call.respond(ApiResponse.success(mapOf("deleted" to true)))
            }

            post("/restart") {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@post
                }
                // 응답 먼저 보내고 500ms 후 종료
                call.respond(ApiResponse.success(mapOf("restarting" to true)))
                // GlobalScope lets the coroutine outlive the request. The 500 ms delay gives the
                // response already sent time to reach the client. halt skips JVM shutdown hooks.
                GlobalScope.launch {
                    delay(500)
                    println("[RESTART] Admin requested server restart")
                    // halt로 즉시 JVM 종료
                    Runtime.getRuntime().halt(0)
                }
            }

            // DB 연결 테스트: fresh connection 1개만 검증한다.
            // runtime driver 부재도 친화 메시지로 회신.
            post("/test") {
                val principal = call.principal<UserPrincipal>()!!
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.error(ApiError("FORBIDDEN", "Admin only")))
                    return@post
                }
                val req = call.receive<DbTestRequest>()
                // Failures from this endpoint are still wrapped as success with HTTP 200. The
                // outcome is carried in the DbTestResponse flag. The url check runs before the H2
                // shortcut, so H2 never needs a url.
                if (req.type != "H2" && req.url.isNullOrBlank()) {
                    call.respond(ApiResponse.success(
                        DbTestResponse(false, "url required")
                    ))
                    return@post
                }
                if (req.type == "H2") {
                    call.respond(ApiResponse.success(DbTestResponse(true, "H2 always OK (local file)")))
                    return@post
                }
                // password 미입력(blank) 시 저장된 값 폴백
                val existing = ServiceRegistry.metaStore.loadDbConfig()
                // Unlike PUT, the stored fallback password is passed as-is, and only a password
                // from the request is trimmed.
                val effectivePassword = if (req.password.isNullOrBlank()) existing?.password else req.password?.trim()
                // The when has no else branch. Types other than the MySQL and Postgres names skip
                // the driver load and go straight to connecting. Lowercase "mysql" still loads the
                // driver here because of uppercase().
                val result = try {
                    // 친화 메시지: driver 가 runtime 에 없으면 ClassNotFoundException
                    when (req.type.uppercase()) {
                        "MYSQL" -> Class.forName("com.mysql.cj.jdbc.Driver")
                        "POSTGRES", "POSTGRESQL" -> Class.forName("org.postgresql.Driver")
                    }
                    val provider = SimpleConnectionProvider(
                        req.url?.trim() ?: "",
                        req.user?.trim(),
                        effectivePassword
                    )
                    // fresh connection 1개 시도
                    val conn = provider.getConnection(null)
                    try {
                        conn.createStatement().use { it.execute("SELECT 1") }
                        DbTestResponse(true, "Connection OK (${req.type})")
                    } finally {
                        // The finally releases the connection even if SELECT 1 throws. That
                        // exception then reaches the outer catch and becomes a failure message.
                        provider.releaseConnection(conn)
                    }
                } catch (e: ClassNotFoundException) {
                    DbTestResponse(
                        false,
                        "JDBC driver 부재 (${req.type}). jar 에 driver 포함 의무."
                    )
                } catch (e: Exception) {
                    // If the exception has no message, the text reads "Connection failed: null".
                    DbTestResponse(false, "Connection failed: ${e.message}")
                }
                call.respond(ApiResponse.success(result))
            }
        }
    }
}
