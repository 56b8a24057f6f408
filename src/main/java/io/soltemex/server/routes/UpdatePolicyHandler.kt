/*
 * Updates a project's single policy for an OWNER: the store and project id come from route
 * helpers, and the handler stops at whichever of those lookups or the role check returns null. It
 * then reads the request body, loads the stored policy and overlays every non-null request field
 * onto it. It saves the merged copy and returns it as a policy DTO.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.model.MemberRole
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.UpdatePolicyRequest
import io.soltemex.server.dto.platform.toPolicyDto
import java.time.Instant

/**
 * 정책 수정
 *
 * OWNER만 가능
 */
class UpdatePolicyHandler {

    /**
     * Shows no result on success other than the response sent through the call; every failure path
     * returns early after its check.
     */
    suspend fun create(
        ctx: PipelineContext<Unit, ApplicationCall>,
        next: Unit
    ) {
        val call = ctx.call
        val store = RouteHelpers.getStore(ctx) ?: return
        val projectId = RouteHelpers.getProjectId(ctx) ?: return
        // The policy is looked up with the project id as its key, so find and save both rely on
        // that one-to-one mapping.
        val policyId = projectId  // 정책은 프로젝트마다 하나

        // 권한 확인: OWNER만 정책 수정 가능
        RouteHelpers.requireMemberRole(ctx, store, projectId, MemberRole.OWNER) ?: return

        // The body is read only after the role check has passed.
        val request = call.receive<UpdatePolicyRequest>()
        val existing = store.findProjectPolicy(policyId)

        // A project with no stored policy gets 404 with error code NOT_FOUND, and nothing is
        // saved.
        if (existing == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ApiResponse.error<Unit>(ApiError("NOT_FOUND", "Policy not found"))
            )
            return
        }

        // Fields missing from the request keep their current values
        val updated = existing.copy(
            allowedStepTypes = request.allowedStepTypes ?: existing.allowedStepTypes,
            allowedPlugins = request.allowedPlugins ?: existing.allowedPlugins,
            maxRequestsPerDay = request.maxRequestsPerDay ?: existing.maxRequestsPerDay,
            maxCreditsPerDay = request.maxCreditsPerDay?.toDouble() ?: existing.maxCreditsPerDay,
            maxCreditsPerMonth = request.maxCreditsPerMonth?.toDouble() ?: existing.maxCreditsPerMonth,
            maxCreditsPerDayPerMember = request.maxCreditsPerDayPerMember?.toDouble() ?: existing.maxCreditsPerDayPerMember,
            maxRequestsPerDayPerMember = request.maxRequestsPerDayPerMember ?: existing.maxRequestsPerDayPerMember,
            llmProvider = request.llmProvider ?: existing.llmProvider,
            llmBaseUrl = request.llmBaseUrl ?: existing.llmBaseUrl,
            governorModel = request.governorModel ?: existing.governorModel,
            generatorModel = request.generatorModel ?: existing.generatorModel,
            embeddingModel = request.embeddingModel ?: existing.embeddingModel,
            memberCanCreateWorkflow = request.memberCanCreateWorkflow ?: existing.memberCanCreateWorkflow,
            memberPermissionLevel = request.memberPermissionLevel ?: existing.memberPermissionLevel,
            allowedDomains = request.allowedDomains ?: existing.allowedDomains,
            allowedMethods = request.allowedMethods ?: existing.allowedMethods,
            allowedExecutors = request.allowedExecutors ?: existing.allowedExecutors,
            updatedAt = Instant.now().toString()
        )

        // The same `updated` object is saved and then sent back, so the response is not re-read
        // from the store. For example, a body with only maxRequestsPerDay = 500 changes that field
        // and updatedAt. A field can never be cleared here, because null means keep.
        store.saveProjectPolicy(updated)

        call.respond(ApiResponse.success(updated.toPolicyDto()))
    }
}
