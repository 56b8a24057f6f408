package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.registry.ServiceRegistry

/**
 * PLINE 전용 인증 정보 조회 엔드포인트.
 *
 * ## 보안 모델
 *
 * - Auth: exec token 필수
 * - exec token → callerInfo (userId, groupId) 추출
 * - 호출자의 credential만 조회 가능 (userId, groupId 기준)
 * - OAUTH_GOOGLE: 응답 전에 OAuth token 갱신 처리
 *
 * ## 응답
 * ```
 * {"data":{...}}
 * ```
 */
class CredentialLookupHandler {

    suspend fun handle(call: ApplicationCall) {
        val serviceTypeStr = call.parameters["serviceType"]
        if (serviceTypeStr == null) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "serviceType required"))
            return
        }

        // ── exec token 검증 (필수) ──
        val caller = PlineRoutes.getCaller(call)
        // The token is checked before the store is looked up, so a caller without a valid token
        // gets 401 even when the store is down.
        if (caller == null) {
            call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid exec token"))
            return
        }

        // ── CredentialStore 조회 ──
        val store = ServiceRegistry.credentialRepository
        if (store == null) {
            call.respond(HttpStatusCode.ServiceUnavailable,
                mapOf("error" to "credential store not available"))
            return
        }

        try {
            // valueOf throws IllegalArgumentException for any name with no matching constant,
            // which the catch below turns into 400. Uppercasing lets a lowercase path value match.
            val st = ServiceType.valueOf(serviceTypeStr.uppercase())
            // 호출자 소유의 credential id 조회
            val credential = store.findByServiceType(st, caller.userId, caller.groupId)

            if (credential == null) {
                call.respond(HttpStatusCode.NotFound,
                    mapOf("error" to "no credential found for $serviceTypeStr"))
                return
            }

            val credData = store.loadData(credential)
            // A null from loadData is reported as 404, the same status as a missing credential.
            if (credData == null) {
                call.respond(HttpStatusCode.NotFound,
                    mapOf("error" to "credential decryption failed for $credential"))
                return
            }

            // ── OAuth Google access token 갱신 ──
            val finalData = if (st == ServiceType.OAUTH_GOOGLE) {
                // Only OAUTH_GOOGLE data goes through the refresh. Every other type is returned as
                // loaded.
                PlineRoutes.refreshOAuthToken(credData, credential, store)
            } else credData

            call.respond(mapOf("data" to finalData))
        } catch (_: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest,
                mapOf("error" to "unknown service type: $serviceTypeStr"))
        } catch (e: Exception) {
            call.respond(HttpStatusCode.InternalServerError,
                mapOf("error" to "credential lookup failed: ${e.message}"))
        }
    }
}
