/*
 * Serves one HTTP request that turns a JSON instruction, with optional context text, into a single
 * completion call to an LLM provider and returns the reply as JSON. The steps run in a fixed
 * order: resolve the caller, parse the body, read the fields, pick a provider and model for that
 * caller, build the prompt, then time the provider call. Each failing step sets a status, sends an
 * error map and returns at once, so later steps run only after every earlier check has passed.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Handles a single LLM generation request built from an instruction and optional context data.
 * Responds with {"text", "model", "latencyMs", "tokens"}.
 */
internal class LlmInstructionHandler {
    suspend fun startPipeline(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call: ApplicationCall = context.context
        // The caller is checked before the body is read, so an unknown caller gets 401 without any
        // parsing.
        val caller = PlineRoutes.getCaller(call)
                    ?: run {
                        call.response.status(HttpStatusCode.Unauthorized)
                        call.respond(mapOf("error" to "invalid exec token"))
                        return
                    }

                    val body = call.receiveText()
                    // Both malformed text and valid JSON that is not an object end up here as 400,
                    // carrying the parser's message.
                    val json = try {
                        Json.parseToJsonElement(body).jsonObject
                    } catch (e: Exception) {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(mapOf("error" to "invalid JSON: ${e.message}"))
                        return
                    }

                    // Both an absent key and a JSON null yield null here, so either one gives 400.
                    val instruction = json["instruction"]?.jsonPrimitive?.contentOrNull
                                ?: run {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(mapOf("error" to "instruction required"))
                        return
                    }
                    // Context is cut to its first 16000 characters. When it is absent or null it
                    // becomes empty, which later skips the separator block.
                    val contextData = json["contextData"]?.jsonPrimitive?.contentOrNull?.take(16000) ?: ""
                    // A missing or non-integer value falls back to 4096. Further down it is capped
                    // at 8192, so 20000 is sent as 8192.
                    val maxTokens = json["maxTokens"]?.jsonPrimitive?.intOrNull ?: 4096

                    val binding = PlineRoutes.getProviderSelection(caller)
                                ?: run {
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(mapOf("error" to "no LLM provider available"))
                        return
                    }

                    val llmProvider = binding.provider
                    val model = binding.model

                    // With instruction "Sum" and context "1,2" the prompt is "Sum\n\n---\n1,2\n".
                    // Blank context leaves just "Sum\n".
                    val prompt = buildString {
                        appendLine(instruction)
                        if (contextData.isNotBlank()) {
                            appendLine()
                            appendLine("---")
                            appendLine(contextData)
                        }
                    }

                    try {
                        // Only the provider call is timed, in wall-clock milliseconds.
                        val start = System.currentTimeMillis()
                        val response = llmProvider.call(
                            LlmRequest(
                                action = LlmAction.COMPLETE,
                                prompt = prompt,
                                model = model,
                                maxTokens = maxTokens.coerceAtMost(8192)
                            )
                        )
                        val latency = System.currentTimeMillis() - start

                        val result = buildJsonObject {
                            put("text", response.content.trim())
                            put("model", model)
                            put("latencyMs", latency)
                            // When the provider reports no usage, the token count is sent as 0.
                            put("tokens", response.usage?.totalTokens ?: 0)
                        }
                        call.respondText(result.toString(), ContentType.Application.Json)
                    } catch (e: Exception) {
                        // Any exception from the provider call or response building becomes a 500
                        // that includes the exception message.
                        call.response.status(HttpStatusCode.InternalServerError)
                        call.respond(mapOf("error" to "LLM generate failed: ${e.message}"))
                    }
    }
}
