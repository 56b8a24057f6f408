package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.hlw.store.WorkflowRecord
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.signUp
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals

/** Saved workflows through /api/v2: deleted everywhere, renamed for good, PLUGIN steps and sub-workflows run. */
class WorkflowRegistryTest {

    /** One database per test: a restart flushes the previous test's audit entries into its own database. */
    private fun db(test: String) = "soltemex_t_workflows_$test"

    private fun create(workflow: String) = buildJsonObject { put("workflow", workflow) }.toString()

    private fun setWorkflow(id: String, name: String) =
        """{"id":"$id","name":"$name","nodes":[{"type":"transform","id":"set","description":"Greet","value":"hi there","output":"greeting"}]}"""

    private suspend fun ApplicationTestBuilder.useStandInLlm(adminToken: String) {
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Put, "/api/v2/system/llm", adminToken,
            """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}","apiKey":"k","governorModel":"gemini-2.5-flash","applyToAll":true}""").status)
    }

    /** Runs workflow [id] and answers its variables, checking it completed. */
    private suspend fun ApplicationTestBuilder.run(id: String, token: String): JsonObject {
        val result = dataOf(client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", token, "{}")).jsonObject
        assertEquals("COMPLETED", result["status"]!!.jsonPrimitive.content, result.toString())
        return result["variables"]!!.jsonObject
    }

    @Test
    fun `a workflow deleted through saved-workflows is gone from workflows and stays gone`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db("delete"))) }
        val (admin, _) = signUp(client, "ada@example.com")
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(setWorkflow("wf-gone", "Gone")))
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Get, "/api/v2/workflows/wf-gone", admin).status)

        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Delete, "/api/v2/saved-workflows/wf-gone", admin).status)
        assertEquals(HttpStatusCode.NotFound, client.api(HttpMethod.Get, "/api/v2/workflows/wf-gone", admin).status)
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(setWorkflow("wf-kept", "Kept")))
        val listed = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows", admin)).jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        assertEquals(listOf("wf-kept"), listed)
        assertEquals(HttpStatusCode.NotFound, client.api(HttpMethod.Post, "/api/v2/workflows/wf-gone/run", admin, "{}").status)
    }

    @Test
    fun `the registry's limit counts the workflows of the asked domain`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db("registry"))) }
        val (admin, _) = signUp(client, "ada@example.com")
        val store = ServiceRegistry.workflowStore!!
        store.save(WorkflowRecord("wf-sales", "Sales", workflowJson = setWorkflow("wf-sales", "Sales"), domain = "sales", updatedAt = 1))
        store.save(WorkflowRecord("wf-hr", "HR", workflowJson = setWorkflow("wf-hr", "HR"), domain = "hr", updatedAt = 2))

        val listed = dataOf(client.api(HttpMethod.Get, "/api/v2/saved-workflows/registry?domain=sales&limit=1", admin)).jsonArray
        assertEquals(listOf("wf-sales"), listed.map { it.jsonObject["workflowId"]!!.jsonPrimitive.content })
    }

    @Test
    fun `a renamed workflow keeps its new name after a restart`() {
        val url = TestServer.freshDbUrl(db("rename"))
        lateinit var admin: String
        testApplication {
            application { module(dbUrl = url) }
            admin = signUp(client, "ada@example.com").first
            val project = dataOf(client.api(HttpMethod.Post, "/api/v2/projects", admin, """{"name":"Ops"}"""))
                .jsonObject["projectId"]!!.jsonPrimitive.long
            client.api(HttpMethod.Post, "/api/v2/projects/$project/workflows", admin, create(setWorkflow("wf-named", "Old name")))
            assertEquals(HttpStatusCode.OK,
                client.api(HttpMethod.Put, "/api/v2/projects/$project/workflows/wf-named/name", admin, """{"name":"New name"}""").status)
        }
        testApplication {
            application { module(dbUrl = url) }
            val detail = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows/wf-named", admin)).jsonObject
            assertEquals("New name", detail["name"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun `a PLUGIN step of a loaded plugin runs and its output reaches the next node`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db("plugin"))) }
        val (admin, _) = signUp(client, "ada@example.com")
        useStandInLlm(admin)
        fun shout(id: String, text: String, output: String) =
            """{"type":"act","id":"$id","description":"Shout","step":{"type":"PLUGIN","params":{"pluginId":"shout","action":"shout","text":"$text"}},"output":"$output"}"""
        val workflow = """{"id":"wf-plugin","name":"Shouting","nodes":[${shout("first", "hello", "loud")},${shout("second", "{loud.text} again", "louder")}]}"""
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(workflow))

        val variables = run("wf-plugin", admin)
        assertEquals("HELLO AGAIN", variables["louder"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a workflow whose node names another workflow runs both`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db("sub"))) }
        val (admin, _) = signUp(client, "ada@example.com")
        useStandInLlm(admin)
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(setWorkflow("wf-greeter", "Greeter")))
        val caller = """{"id":"wf-caller","name":"Caller","nodes":[{"type":"subworkflow","id":"call","description":"Greet","workflowRef":"Greeter",
            "outputMapping":{"greeting":"welcome"}}]}"""
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(caller))

        val variables = run("wf-caller", admin)
        assertEquals("hi there", variables["welcome"]!!.jsonPrimitive.content)
    }
}
