/*
 * Reports the Microsoft account, chats and teams that ChatNotifier can load for the signed-in
 * user, and wraps them in a success envelope.
 */
package io.soltemex.server.routes

import io.soltemex.server.dto.platform.TeamsProbeResponse
import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.ChatNotifier
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse

suspend fun PipelineContext<Unit, ApplicationCall>.handleTeamsProbe() {
    val call = this.context
    // The !! requires an authenticated UserPrincipal on the call; without one the handler throws
    // instead of responding.
    val principal = call.principal<UserPrincipal>()!!
    val result = ChatNotifier.loadMicrosoftAccount(principal.userId.toLong())
    // A failed load still returns success with ok and error carrying the outcome. Chats keep only
    // id, topic and type, and teams keep id and name.
    call.respond(ApiResponse.success(TeamsProbeResponse(
        ok = result.ok,
        displayName = result.displayName,
        email = result.email,
        chats = result.chats.map { TeamsChatInfo(it.id, it.topic, it.type) },
        teams = result.teams.map { TeamsTeamInfo(it.id, it.name) },
        error = result.error
    )))
}
