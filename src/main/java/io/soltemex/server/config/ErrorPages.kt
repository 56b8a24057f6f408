/*
 * Turns exceptions thrown while handling a request, and bodiless 401 and 403 replies, into error
 * bodies wrapped by ApiResponse.error. Each handler picks Korean or English text from isKorean,
 * sets the status and sends an ApiError with a fixed code. BadRequestException and
 * IllegalArgumentException give 400, IllegalStateException gives 409, NoSuchElementException gives
 * 404, and anything else falls to the Throwable handler, which logs it and returns 500.
 */
package io.soltemex.server.config

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse

/**
 * StatusPages 플러그인 - 예외/상태 코드 → ApiResponse JSON 변환
 *
 * Accept-Language 헤더에 따라 한국어/영어 메시지를 반환한다.
 * "ko"로 시작하면 한국어, 그 외에는 영어를 사용한다.
 */
fun Application.installStatusPages() {
    // Exceptions of the four listed types go to their own handlers; the Throwable handler covers
    // the exceptions none of the narrower types match.
    install(StatusPages) {
        // 400 Bad Request - 요청 파싱 실패, 잘못된 필드 등
        exception<BadRequestException> { call, cause ->
            val korean = call.isKorean()
            // The language fallback is used only when the exception has no message; an empty
            // message is sent as is, and the hint is always the fixed text.
            val message = cause.message ?: if (korean) "요청 형식이 올바르지 않습니다." else "Invalid request format."
            val hint = if (korean) "요청 본문(JSON)의 필수 필드를 확인하세요." else "Please check the required fields in the request body (JSON)."
            // Setting the status before respond makes the reply carry 400 rather than the default
            // status for a respond call.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "BAD_REQUEST",
                        message = message,
                        hint = hint
                    )
                )
            )
        }

        // 400 Bad Request - 잘못된 파라미터 (IllegalArgumentException)
        exception<IllegalArgumentException> { call, cause ->
            val korean = call.isKorean()
            // Same shape as the handler above, but the hint points at the URL path and query
            // parameters instead of the JSON body.
            val message = cause.message ?: if (korean) "잘못된 요청 파라미터입니다." else "Invalid request parameter."
            val hint = if (korean) "URL 경로 또는 쿼리 파라미터를 확인하세요." else "Please check the URL path or query parameters."
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "BAD_REQUEST",
                        message = message,
                        hint = hint
                    )
                )
            )
        }

        // 409 Conflict - 상태 충돌 (IllegalStateException)
        exception<IllegalStateException> { call, cause ->
            val korean = call.isKorean()
            // Kotlin's check and error functions throw IllegalStateException, so error("busy")
            // inside a route ends here as 409 CONFLICT with message "busy".
            val message = cause.message ?: if (korean) "요청이 현재 상태와 충돌합니다." else "Request conflicts with the current state."
            val hint = if (korean) "이미 진행 중인 작업이 있거나, 리소스 상태가 변경되었을 수 있습니다. 잠시 후 다시 시도하세요."
                       else "An operation may already be in progress, or the resource state has changed. Please try again shortly."
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "CONFLICT",
                        message = message,
                        hint = hint
                    )
                )
            )
        }

        // 404 Not Found - 데이터 조회 실패 (NoSuchElementException)
        exception<NoSuchElementException> { call, cause ->
            val korean = call.isKorean()
            // The exception's own text is passed to the client; for example, first() on an empty
            // list throws with "List is empty." and that becomes the message.
            val message = cause.message ?: if (korean) "요청한 리소스를 찾을 수 없습니다." else "The requested resource was not found."
            val hint = if (korean) "세션 ID, 워크플로우 ID 등이 올바른지 확인하세요. 만료된 세션일 수 있습니다."
                       else "Please verify the session ID or workflow ID. The session may have expired."
            call.response.status(HttpStatusCode.NotFound)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "NOT_FOUND",
                        message = message,
                        hint = hint
                    )
                )
            )
        }

        // 500 Internal Server Error - 예기치 않은 예외
        exception<Throwable> { call, cause ->
            call.application.log.error("Unhandled exception", cause)
            // Logging comes first, so the full stack trace is recorded even though the client sees
            // only a short summary.
            val korean = call.isKorean()

            // 예외 유형에 따라 메시지를 분리
            val message = when {
                // LLM 프로바이더 연결 실패
                cause.message?.contains("LLM") == true || cause.message?.contains("provider") == true ->
                    if (korean) "LLM 서비스 연결에 실패했습니다. 잠시 후 다시 시도하세요." else "Failed to connect to the LLM service. Please try again shortly."
                // 타임아웃
                cause.message?.contains("timeout") == true || cause.message?.contains("Timeout") == true ->
                    if (korean) "요청 처리 시간이 초과되었습니다. 더 간단한 요청으로 시도하거나 잠시 후 다시 시도하세요."
                        else "Request timed out. Please try a simpler request or try again shortly."
                // 네트워크 연결 실패
                cause.message?.contains("connection") == true || cause.message?.contains("Connection") == true ->
                    if (korean) "외부 서비스 연결에 실패했습니다. 네트워크 상태를 확인하세요."
                        else "Failed to connect to an external service. Please check your network."
                // 기본
                else -> if (korean) "내부 오류가 발생했습니다." else "An internal error occurred."
            }

            // The raw detail goes into the hint, not the message: the class simple name plus at
            // most the first 100 characters of the exception message, or "unknown" when it has
            // none. A 250-character message shows only its first 100 characters.
            val hint = if (korean) {
                "문제가 지속되면 관리자에게 문의하세요. (${cause::class.simpleName}: ${cause.message?.take(100) ?: "unknown"})"
            } else {
                "If the problem persists, please contact the administrator. (${cause::class.simpleName}: ${cause.message?.take(100) ?: "unknown"})"
            }

            call.response.status(HttpStatusCode.InternalServerError)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "INTERNAL_ERROR",
                        message = message,
                        hint = hint
                    )
                )
            )
        }

        // 401 Unauthorized
        status(HttpStatusCode.Unauthorized) { _ ->
            // A reply that already carries a body (a route's own error code) is left as it is.
            if (content !is OutgoingContent.NoContent) return@status
            // This handler runs for any reply whose status is 401, whether a route or an auth
            // plugin set it, and gives it the standard body.
            val korean = call.isKorean()
            // The status is set again before respond so the new JSON body keeps 401.
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "UNAUTHORIZED",
                        message = if (korean) "인증이 필요합니다." else "Authentication required.",
                        hint = if (korean) "로그인하거나 유효한 API 키를 Authorization 헤더에 포함하세요."
                               else "Please log in or include a valid API key in the Authorization header."
                    )
                )
            )
        }

        // 403 Forbidden
        status(HttpStatusCode.Forbidden) { _ ->
            if (content !is OutgoingContent.NoContent) return@status
            // Works like the 401 handler: only a 403 with no body is given the FORBIDDEN JSON.
            val korean = call.isKorean()
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ApiResponse.error(
                    ApiError(
                        code = "FORBIDDEN",
                        message = if (korean) "접근 권한이 없습니다." else "Access denied.",
                        hint = if (korean) "이 작업에 필요한 권한이 없습니다. 프로젝트 관리자에게 권한을 요청하세요."
                               else "You do not have the required permissions for this operation. Please contact the project administrator."
                    )
                )
            )
        }
    }
}

/**
 * Accept-Language 헤더로 한국어 여부를 판단한다.
 */
private fun ApplicationCall.isKorean(): Boolean {
    // Only the start of the header is checked, case-sensitively: "ko-KR,ko;q=0.9" gives true,
    // "en-US,ko;q=0.9" and "KO" give false, and a missing header gives false, so English is used.
    return request.headers["Accept-Language"]?.startsWith("ko") == true
}
