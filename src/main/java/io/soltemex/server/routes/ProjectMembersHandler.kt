/*
 * Answers a request to list a project's members once the store, caller id and project id all
 * resolve. A caller who is not a member gets 403 NOT_MEMBER, and a member gets each membership
 * joined with its user record. The store is read once for the membership list and once per member
 * for the user lookup.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.MemberDto
import io.soltemex.server.dto.platform.MemberListResponse

internal class ProjectMembersHandler {
    // A missing store, user id or project id ends the handler without a further response.
    suspend fun invokeTyped(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) = when (val store = RouteHelpers.getStore(context)) {
        null -> Unit
        else -> when (val userId = RouteHelpers.getUserId(context)) {
            null -> Unit
            else -> when (val projectId = RouteHelpers.getProjectId(context)) {
                null -> Unit
                else -> when (store.hasProjectMember(projectId, userId)) {
                    // Only membership is checked, so any member, whatever its role, may read the
                    // list.
                    false -> context.call.respond<ApiResponse<Unit>>(HttpStatusCode.Forbidden, ApiResponse.error(ApiError(code = "NOT_MEMBER", message = "Not a member")))
                    else -> {
                        // Members whose user record cannot be found are left out.
                        val members = store.listProjectMembers(projectId).mapNotNull { m ->
                            store.findUser(m.userId)?.let { user ->
                                MemberDto(
                                    userId = m.userId,
                                    email = user.email,
                                    displayName = user.displayName,
                                    role = m.role.name,
                                    joinedAt = m.joinedAt
                                )
                            }
                        }
                        // The total is the size of the filtered list, so with three memberships
                        // and one user record missing, members holds two entries and total is 2.
                        context.call.respond<ApiResponse<MemberListResponse>>(ApiResponse.success(MemberListResponse(members = members, total = members.size)))
                    }
                }
            }
        }
    }
}
