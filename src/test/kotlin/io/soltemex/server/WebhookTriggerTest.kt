/*
 * Drives the webhook trigger route end to end through testApplication. Each test builds the app on
 * the database from TestServer.freshDbUrl, signs up the first user as admin, registers a one-node
 * workflow and posts to /api/v2/webhooks/{id}/trigger. The first test points the system LLM at
 * TestServer's local LLM server and checks the run result against the executions list. The second
 * leaves the LLM unset to get the refusals.
 */
package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals

/** POST /api/v2/webhooks/{workflowId}/trigger: runs a registered workflow with the posted data. */
class WebhookTriggerTest {

    /**
     * Shared by both tests; each test passes it to freshDbUrl again before its app starts.
     */
    private val db = "soltemex_t_webhooks"

    /**
     * The workflow travels as a JSON string under "workflow", and its single input, city, matches
     * the data key the first test posts.
     */
    private fun registerWorkflow(id: String) = buildJsonObject {
        put("workflow", """{"id":"$id","name":"City weather","inputs":[{"name":"city"}],"nodes":[
            {"type":"observe","id":"look","description":"Describe the weather in {city}","output":"summary"}]}""")
    }.toString()

    @Test
    fun `a trigger runs the workflow with its data and records the execution`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        // Reading llmBaseUrl starts the local LLM server on first use, through TestServer's lazy
        // llmPort; the response to this PUT is not checked.
        client.api(HttpMethod.Put, "/api/v2/system/llm", admin,
            """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}","apiKey":"k","applyToAll":true}""")
        val id = "wf-" + UUID.randomUUID().toString().take(8)
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/workflows", admin, registerWorkflow(id)).status)

        val res = client.api(HttpMethod.Post, "/api/v2/webhooks/$id/trigger", admin, """{"data":{"city":"Busan"},"source":"crm"}""")
        assertEquals(HttpStatusCode.OK, res.status)
        val triggered = dataOf(res).jsonObject
        assertEquals("COMPLETED", triggered["status"]!!.jsonPrimitive.content)
        // The workflow has one observe node, so a completed run counts one step.
        assertEquals(1, triggered["stepsCompleted"]!!.jsonPrimitive.int)

        val executions = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows/$id/executions", admin)).jsonObject
        assertEquals(triggered["executionId"], executions["executions"]!!.jsonArray.single().jsonObject["executionId"])
    }

    @Test
    fun `a trigger for an unknown workflow is 404, and without an LLM 503`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val id = "wf-" + UUID.randomUUID().toString().take(8)
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, registerWorkflow(id))

        // No LLM is set, yet an unknown id still yields 404, so the workflow lookup is decided
        // before LLM availability.
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/webhooks/wf-none/trigger", admin, "{}")))
        assertEquals("503 LLM_UNAVAILABLE", refusal(client.api(HttpMethod.Post, "/api/v2/webhooks/$id/trigger", admin, "{}")))
    }
}
