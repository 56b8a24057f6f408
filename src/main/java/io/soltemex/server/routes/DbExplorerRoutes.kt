/*
 * Registers the DB Explorer HTTP endpoints and hands each request to one shared DbExplorerService.
 * mountRoutes attaches these routes and dbRoutes to the given Route. Every /dbexplorer endpoint
 * sits behind authentication. A client first posts to /connect, then passes a connId path segment
 * to the schema, table, column and query endpoints, and finally deletes that connection. Service
 * exceptions become a 400 with an ApiResponse error, and each endpoint uses its own error code.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.CommunityLimits
import io.soltemex.server.service.DbExplorerService

object DbExplorerRoutes {
/**
 * All requests use this one instance, so any connection state the service keeps is shared across
 * requests and users.
 */
private val service = DbExplorerService()

/**
 * DB Explorer 라우트
 *
 * 스키마/테이블 탐색 + SQL 쿼리 실행
 *
 * Endpoints:
 * - POST /dbexplorer/connect — 연결 생성
 * - DELETE /dbexplorer/connections/{connId} — 연결 해제
 * - GET /dbexplorer/{connId}/schemas — 스키마 목록
 * - GET /dbexplorer/{connId}/tables — 테이블 목록
 * - GET /dbexplorer/{connId}/columns — 컬럼 목록
 * - POST /dbexplorer/{connId}/query — SQL 쿼리 실행
 */
/** DB Explorer (/dbexplorer) and the server's own DB settings (/system/db). */
fun mountRoutes(route: Route) {
    route.installRoutes()
    route.dbRoutes()
}

fun Route.installRoutes() {
    route("/dbexplorer") {
        // Every endpoint below is reached only after authentication through one of the two named
        // providers.
        authenticate("auth-jwt", "auth-apikey") {

            // 연결 생성
            post("/connect") {
                // The quota check runs before the body is read, so a denied caller gets the 402
                // without the request being parsed.
                val access = CommunityLimits.checkDbExplorerAccess()
                if (!access.allowed) {
                    // The status is set first and the body is sent afterwards, so the error body
                    // goes out with 402 rather than the default 200.
                    call.response.status(HttpStatusCode(402, "Payment Required"))
                    call.respond(ApiResponse.error<DbConnectResponse>(ApiError(access.code, access.message)))
                    return@post
                }

                val request = call.receive<DbConnectRequest>()

                try {
                    // Any exception from the service becomes CONNECTION_FAILED with a 400, and its
                    // message is embedded in the text; a null message prints as "null".
                    val response = service.connect(request)
                    call.respond(ApiResponse.success(response))
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error<DbConnectResponse>(ApiError("CONNECTION_FAILED", "Connection failed: ${e.message}"))
                    )
                }
            }

            // 연결 해제
            delete("/connections/{connId}") {
                // The path template requires this segment, so the lookup is non-null whenever the
                // route matches.
                val connId = call.parameters["connId"]!!

                // No try block here. The reply is always a success envelope that echoes the connId
                // and the service's boolean result.
                val success = service.disconnect(connId)
                call.respond(ApiResponse.success(DbDisconnectResponse(connId, success)))
            }

            // 스키마 목록
            get("/{connId}/schemas") {
                val connId = call.parameters["connId"]!!

                try {
                    val schemas = service.listSchemas(connId)
                    call.respond(ApiResponse.success(schemas))
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error<List<DbSchemaInfo>>(ApiError("SCHEMA_ERROR", e.message.toString()))
                    )
                }
            }

            // 테이블 목록
            get("/{connId}/tables") {
                val connId = call.parameters["connId"]!!
                // catalog and schema are optional; when they are absent they are passed to the
                // service as null.
                val catalog = call.request.queryParameters["catalog"]
                val schema = call.request.queryParameters["schema"]

                try {
                    val tables = service.listTables(connId, catalog, schema)
                    call.respond(ApiResponse.success(tables))
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error<List<DbTableInfo>>(ApiError("TABLE_ERROR", e.message.toString()))
                    )
                }
            }

            // 컬럼 목록
            get("/{connId}/columns") {
                val connId = call.parameters["connId"]!!
                val catalog = call.request.queryParameters["catalog"]
                val schema = call.request.queryParameters["schema"]
                val table = call.request.queryParameters["table"]

                // Only table is mandatory. If it is missing, the handler returns 400 MISSING_PARAM
                // without calling the service.
                if (table == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error<List<DbColumnInfo>>(ApiError("MISSING_PARAM", "table parameter required")))
                    return@get
                }

                try {
                    val columns = service.listColumns(connId, catalog, schema, table)
                    call.respond(ApiResponse.success(columns))
                } catch (e: Exception) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error<List<DbColumnInfo>>(ApiError("COLUMN_ERROR", e.message.toString()))
                    )
                }
            }

            // 쿼리 실행
            post("/{connId}/query") {
                val connId = call.parameters["connId"]!!
                // The SQL comes in the JSON body as a DbQueryRequest, and connId selects the
                // connection the query runs on.
                val request = call.receive<DbQueryRequest>()

                try {
                    val response = service.executeQuery(connId, request)
                    call.respond(ApiResponse.success(response))
                } catch (e: Exception) {
                    // Every exception from query execution is reported as QUERY_ERROR with a 400.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.error<DbQueryResponse>(ApiError("QUERY_ERROR", e.message.toString()))
                    )
                }
            }
        }
    }
}
}
