package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The system LLM config takes effect when saved; the LLM connection tests and a provider's model. */
class LlmConfigAppliedTest : ServerTest("soltemex_t_llm_applied") {

    @Test
    fun `once the system LLM is saved a node runs, a document is found and a workflow scheduled every minute runs`() = serve {
        val workflow = """{"id":"wf-tick","name":"Tick","nodes":[{"type":"observe","id":"look","description":"Describe the sky","output":"sky"}]}"""
        post("/workflows", admin.token, buildJsonObject { put("workflow", workflow) }.toString()).expect(HttpStatusCode.Created)
        put("/workflows/wf-tick/schedule", admin.token, """{"cronExpression":"* * * * *","enabled":true}""").expect(HttpStatusCode.OK)
        // The only save of the system LLM config in this class; no restart follows.
        put("/system/llm", admin.token, """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}","apiKey":"k",
            "governorModel":"gemini-2.5-flash","embeddingModel":"gemini-embedding-001","applyToAll":true}""").expect(HttpStatusCode.OK)

        val node = post("/hlw/node-test", admin.token, """{"type":"observe","description":"Describe the weather in Jeju"}""")
            .expect(HttpStatusCode.OK)
        assertEquals("ok", node.str("status"), node.text)
        post("/knowledge/ingest", admin.token, """{"documentId":"doc-jeju","title":"Jeju",
            "content":"The Jeju office ships tangerines every winter."}""").expect(HttpStatusCode.Created)
        val hits = post("/knowledge/search", admin.token, """{"query":"Jeju tangerines winter","minScore":0.1}""")
            .expect(HttpStatusCode.OK).list("hits")
        assertEquals("doc-jeju", hits.first().jsonObject["documentId"]!!.jsonPrimitive.content)
        // The scheduler, started by the save, polls at once.
        var runs = 0
        for (i in 1..50) {
            runs = get("/workflows/wf-tick/executions", admin.token).data.jsonObject["total"]!!.jsonPrimitive.int
            if (runs > 0) break
            delay(200)
        }
        assertTrue(runs > 0, "no scheduled run")
    }

    @Test
    fun `the system and project LLM tests reach GEMINI through the chat's provider`() = serve {
        val body = """{"provider":"GEMINI","model":"gemini-2.5-flash","apiKey":"k","baseUrl":"${TestServer.llmBaseUrl}"}"""
        val system = post("/system/llm/test", admin.token, body).expect(HttpStatusCode.OK)
        assertTrue(system.data.jsonObject["valid"]!!.jsonPrimitive.boolean, system.text)
        val project = post("/platform/projects/${project(admin, "Beta")}/llm/test", admin.token, body).expect(HttpStatusCode.OK)
        assertTrue(project.data.jsonObject["valid"]!!.jsonPrimitive.boolean, project.text)
    }

    @Test
    fun `a provider's model set while inactive is the model after switching to it`() = serve {
        val ada = register("ada@example.com")
        put("/platform/me/llm", ada.token, """{"llmProvider":"OPENAI","apiKey":"k-openai"}""").expect(HttpStatusCode.OK)
        put("/platform/me/llm", ada.token, """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}","apiKey":"k"}""")
            .expect(HttpStatusCode.OK)
        post("/platform/me/llm/provider-model", ada.token, """{"provider":"OPENAI","governorModel":"gpt-4.1"}""").expect(HttpStatusCode.OK)
        val switched = post("/platform/me/llm/switch-provider", ada.token, """{"provider":"OPENAI"}""").expect(HttpStatusCode.OK)
        assertEquals("gpt-4.1", switched.str("governorModel"), switched.text)
    }
}
