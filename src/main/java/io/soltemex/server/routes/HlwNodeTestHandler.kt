/*
 * Runs one HLW node on its own and reports the outcome. handleRequest reads the body, stops early
 * when no LLM provider is registered, builds an HlwRunner and an HlwContext, then builds a node
 * with the fixed id "test-node" from the request's type string. Observe, Act and Transform nodes
 * go through runNode and respondNode. Decide nodes go through runDecide and respondBranch. Runner
 * failures, whether returned or thrown, come back inside a success envelope whose status field is
 * "fail".
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.execution.Executor
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.TransformHint
import io.soltemex.hlw.runner.BranchOutcome
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.runner.NodeRunResult
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.hlw.HlwNodeTestRequest
import io.soltemex.server.dto.hlw.HlwNodeTestResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

class HlwNodeTestHandler {

    suspend fun PipelineContext<Unit, ApplicationCall>.handleRequest() {
        // A body that deserializes to null is raised as a content-transformation error here,
        // before the try block, so it never becomes a "fail" response.
        val request = call.receiveNullable<HlwNodeTestRequest>()
            ?: throw CannotTransformContentToTypeException(
                typeOf<HlwNodeTestRequest>()
            )

        // Read once into a local so the null check smart-casts, and the same provider supplies
        // both the runner and its default model.
        val llmProviderNullable: LlmProvider? = ServiceRegistry.llmProvider
        if (llmProviderNullable == null) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ApiResponse.error<HlwNodeTestResponse>(ApiError("LLM_UNAVAILABLE", "LLM provider is not configured")))
            return
        }

        val runner = HlwRunner(
            llmProvider = llmProviderNullable,
            model = llmProviderNullable.defaultModel,
            executor = ServiceRegistry.getExecutor() as Executor,
        )

        // Copied into a new mutable map so that anything the runner writes into the context leaves
        // the request object unchanged.
        val variables = request.variables.toMutableMap()
        // Unauthenticated calls leave the principal null, so the context carries a null userId
        // instead of failing.
        val auth = call.authentication.principal<UserPrincipal>()
        val ctx = HlwContext(
            variables = variables,
            userId = auth?.userId
        )

        // Blank or missing context leaves the description as it is. Otherwise the context follows
        // after a blank line and a bracketed label.
        val enrichedDescription = if (request.context.isNullOrBlank()) {
            request.description
        } else {
            "${request.description}\n\n[부가 정보]\n${request.context}"
        }

        // Taken after runner and context setup, so elapsedMs covers only node execution and
        // building the reply.
        val startTime = System.currentTimeMillis()

        try {
            when (request.type.lowercase()) {
                "observe" -> {
                    // When the request names no output, the result is stored under "test_output".
                    val node = HlwNode.Observe(
                        id = "test-node",
                        description = enrichedDescription,
                        target = request.target,
                        input = request.input,
                        output = request.output ?: "test_output"
                    )
                    val result = runner.runNode(node, ctx)
                    respondNode(result, startTime)
                }
                "decide" -> {
                    // Without explicit branches the node decides between "yes" and "no".
                    val branches = request.branches ?: mapOf("yes" to "", "no" to "")
                    // The reply reports whichever branch runDecide returns as branchTaken.
                    val node = HlwNode.Decide(
                        id = "test-node",
                        description = enrichedDescription,
                        branches = branches,
                        input = request.input
                    )
                    val result = runner.runDecide(node, ctx)
                    respondBranch(result, startTime)
                }
                "act" -> {
                    val node = HlwNode.Act(
                        id = "test-node",
                        description = enrichedDescription,
                        target = request.target,
                        input = request.input,
                        output = request.output ?: "test_output"
                    )
                    val result = runner.runNode(node, ctx)
                    respondNode(result, startTime)
                }
                "transform" -> {
                    // Hint names are upper-cased before lookup. A name with no matching
                    // TransformHint constant, such as "abc", is swallowed, and the node runs with
                    // a null hint, as when no hint is sent.
                    val hint = request.hint?.let {
                        try {
                            TransformHint.valueOf(it.uppercase())
                        } catch (e: Exception) {
                            null
                        }
                    }
                    val node = HlwNode.Transform(
                        id = "test-node",
                        description = enrichedDescription,
                        hint = hint,
                        input = request.input,
                        output = request.output ?: "test_output"
                    )
                    val result = runner.runNode(node, ctx)
                    respondNode(result, startTime)
                }
                else -> {
                    // Unknown types return before any runner call, with BadRequest and an
                    // INVALID_TYPE error.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.error<HlwNodeTestResponse>(ApiError("INVALID_TYPE", "Unsupported node type: ${request.type}")))
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while running or responding is reported as a success envelope
            // with status "fail". The error is the exception message, or "Unknown error" when it
            // has none.
            val elapsed = System.currentTimeMillis() - startTime
            call.respond(ApiResponse.success(HlwNodeTestResponse(
                status = "fail",
                output = null,
                branchTaken = null,
                error = e.message ?: "Unknown error",
                elapsedMs = elapsed
            )))
        }
    }

    /**
     * Success carries its output and Failure carries its error. Both leave branchTaken null and
     * compute elapsed time at this point.
     */
    private suspend fun PipelineContext<Unit, ApplicationCall>.respondNode(
        result: NodeRunResult,
        startTime: Long
    ) {
        val elapsed = System.currentTimeMillis() - startTime
        when (result) {
            is NodeRunResult.Success -> {
                call.respond(ApiResponse.success(HlwNodeTestResponse(
                    status = "ok",
                    output = result.output,
                    branchTaken = null,
                    elapsedMs = elapsed
                )))
            }
            is NodeRunResult.Failure -> {
                call.respond(ApiResponse.success(HlwNodeTestResponse(
                    status = "fail",
                    output = null,
                    branchTaken = null,
                    error = result.error,
                    elapsedMs = elapsed
                )))
            }
        }
    }

    /**
     * For Decide nodes, Success reports the chosen branch with no output, and Failure reports the
     * error.
     */
    private suspend fun PipelineContext<Unit, ApplicationCall>.respondBranch(
        result: BranchOutcome,
        startTime: Long
    ) {
        val elapsed = System.currentTimeMillis() - startTime
        when (result) {
            is BranchOutcome.Success -> {
                call.respond(ApiResponse.success(HlwNodeTestResponse(
                    status = "ok",
                    output = null,
                    branchTaken = result.branch,
                    elapsedMs = elapsed
                )))
            }
            is BranchOutcome.Failure -> {
                call.respond(ApiResponse.success(HlwNodeTestResponse(
                    status = "fail",
                    output = null,
                    branchTaken = null,
                    error = result.error,
                    elapsedMs = elapsed
                )))
            }
        }
    }
}
