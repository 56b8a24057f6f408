package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * AuthenticatedRoutes — inlet 관리 경로
 *
 * 모든 핸들러는 `authenticate("auth-jwt")` 블록 안에서 JWT 인증 후 실행된다.
 */
object AuthenticatedRoutes {

    fun Route.configure() {
        // JWT 전용 인증 블록
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            // GET 목록 조회
            get { handleListInlets() }

            // POST 생성
            post { handleCreateInlet() }

            // PUT 수정
            put("/{id}") { handleUpdateInlet() }

            // DELETE 삭제
            delete("/{id}") { handleDeleteInlet() }

            // GET sender-mappings
            get("/{id}/sender-mappings") { handleListSenderMappings() }

            // POST sender-mappings
            post("/{id}/sender-mappings") { handleCreateSenderMapping() }

            // DELETE sender-mappings/{senderId}
            // inlet 소유자(createdByUserId)만 삭제 허용
            delete("/{id}/sender-mappings/{senderId}") {
                // Inside the authenticate block a principal is expected. If it is absent or not a
                // UserPrincipal, `!!` throws instead of returning 401.
                val principal = call.principal<UserPrincipal>()!!
                val userId = principal.userId.toLong()
                // Both stores are checked before the path parameters, so an unavailable store
                // returns 503 even when the request has a malformed id.
                val mappingStore = ServiceRegistry.senderMappingStore
                    ?: run {
                        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletSenderMappingStore not available")))
                        return@delete
                    }
                val inletStore = ServiceRegistry.inletStore
                    ?: run {
                        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.error(ApiError("SERVICE_UNAVAILABLE", "InletStore not available")))
                        return@delete
                    }
                // A missing or non-numeric id, such as "abc", returns 400 instead of reaching the
                // store.
                val inletId = call.parameters["id"]?.toLongOrNull()
                    ?: run {
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid inletId")))
                        return@delete
                    }
                // senderId is passed on as the raw string, with no parsing.
                val senderId = call.parameters["senderId"]
                    ?: run {
                        call.respond(HttpStatusCode.BadRequest, ApiResponse.error(ApiError("BAD_REQUEST", "Invalid senderId")))
                        return@delete
                    }
                // 소유권 검증: inlet 소유자만 sender mapping 삭제 허용
                val inlet = inletStore.findById(inletId)
                // A missing inlet gives null, which never equals userId, so an unknown inletId
                // returns 403 rather than 404. Ownership is checked before any delete is
                // attempted.
                if (inlet?.createdByUserId != userId) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.error(ApiError("FORBIDDEN", "Not your inlet")))
                    return@delete
                }
                // A false result means no mapping matched this inletId and senderId pair, which
                // maps to 404.
                val deleted = mappingStore.delete(inletId, senderId)
                if (deleted) {
                    call.respond(ApiResponse.success(InletActionResponse("Sender mapping deleted")))
                } else {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.error(ApiError("NOT_FOUND", "Sender mapping not found")))
                }
            }
        }
    }
}
