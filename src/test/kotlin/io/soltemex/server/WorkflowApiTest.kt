package io.soltemex.server

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.server.TestServer.api
import io.soltemex.server.TestServer.dataOf
import io.soltemex.server.TestServer.refusal
import io.soltemex.server.TestServer.signUp
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.registry.WorkflowEntry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** HLW workflows through /api/v2: save, list, read, run against the LLM stand-in, executions, projects, metadata. */
class WorkflowApiTest {

    private val db = "soltemex_t_workflows"

    /** One observe node, which the runner answers through the LLM. */
    private fun weatherWorkflow(id: String) =
        """{"id":"$id","name":"Weather note","description":"Note the weather","nodes":[
           {"type":"observe","id":"look","description":"Describe the weather in Seoul","output":"summary"}]}"""

    private fun create(workflow: String, visibility: String? = null) = buildJsonObject {
        put("workflow", workflow); visibility?.let { put("visibility", it) }
    }.toString()

    private fun newId() = "wf-" + UUID.randomUUID().toString().take(8)

    /** The admin route that stores the system LLM config; the runner resolves it per request. */
    private suspend fun ApplicationTestBuilder.useStandInLlm(adminToken: String) {
        val res = client.api(HttpMethod.Put, "/api/v2/system/llm", adminToken,
            """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}","apiKey":"k","governorModel":"gemini-2.5-flash","applyToAll":true}""")
        assertEquals(HttpStatusCode.OK, res.status)
    }

    @Test
    fun `a workflow is saved, listed, read back, run through the runner and its execution recorded`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        useStandInLlm(admin)
        val id = newId()

        val created = client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id), "project"))
        assertEquals(HttpStatusCode.Created, created.status)
        assertEquals("PROJECT", dataOf(created).jsonObject["visibility"]!!.jsonPrimitive.content)
        val detail = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows/$id", admin)).jsonObject
        assertEquals(weatherWorkflow(id), detail["rawJson"]!!.jsonPrimitive.content)
        assertEquals("look", detail["nodes"]!!.jsonArray.single().jsonObject["id"]!!.jsonPrimitive.content)

        val run = client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", admin, "{}")
        assertEquals(HttpStatusCode.OK, run.status)
        val result = dataOf(run).jsonObject
        assertEquals("COMPLETED", result["status"]!!.jsonPrimitive.content)
        val summary = result["variables"]!!.jsonObject["summary"]!!.jsonPrimitive.content
        assertTrue("Describe the weather in Seoul" in summary, summary)

        val executions = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows/$id/executions", admin)).jsonObject
        assertEquals(1, executions["total"]!!.jsonPrimitive.int)
        assertEquals(result["executionId"], executions["executions"]!!.jsonArray.single().jsonObject["executionId"])
        val listed = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows", admin)).jsonArray
            .map { it.jsonObject }.single { it["id"]!!.jsonPrimitive.content == id }
        assertEquals(1, listed["runCount"]!!.jsonPrimitive.int)
        assertEquals("COMPLETED", listed["lastRunStatus"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a workflow saved and deleted through the API is saved and deleted in the workflow store too`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val id = newId()
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id))).status)
        suspend fun stored() = dataOf(client.api(HttpMethod.Get, "/api/v2/saved-workflows", admin)).jsonArray
            .map { it.jsonObject }.filter { it["workflowId"]!!.jsonPrimitive.content == id }
        assertEquals("Weather note", stored().single()["name"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Delete, "/api/v2/workflows/$id", admin).status)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `a private workflow is listed and read by its owner only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        val id = newId()
        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id))).status)

        suspend fun listedBy(token: String) = dataOf(client.api(HttpMethod.Get, "/api/v2/workflows", token)).jsonArray
            .any { it.jsonObject["id"]!!.jsonPrimitive.content == id }
        assertTrue(listedBy(admin))
        assertTrue(!listedBy(other))
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Get, "/api/v2/workflows/$id", admin).status)
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Get, "/api/v2/workflows/$id", other)))
    }

    @Test
    fun `a workflow that does not parse or breaks a rule is refused, and validate re-checks a stored one`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")

        assertEquals("400 PARSE_ERROR", refusal(client.api(HttpMethod.Post, "/api/v2/workflows", admin, create("{not json"))))
        val broken = """{"id":"${newId()}","name":"n","nodes":[
            {"type":"decide","id":"d","description":"route","branches":{"yes":"ghost","no":"end"}}]}"""
        val refused = client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(broken))
        assertEquals("400 VALIDATION_ERROR", refusal(refused))

        val id = newId()
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id)))
        val valid = dataOf(client.api(HttpMethod.Post, "/api/v2/workflows/$id/validate", admin)).jsonObject
        assertEquals(true, valid["valid"]!!.jsonPrimitive.content.toBoolean())
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/${newId()}/validate", admin)))
    }

    @Test
    fun `running needs an LLM, a known workflow and a role the caller holds`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val id = newId()
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id)))

        assertEquals("503 LLM_UNAVAILABLE", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", admin, "{}")))
        useStandInLlm(admin)
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/${newId()}/run", admin, "{}")))
        assertEquals("403 FORBIDDEN",
            refusal(client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", admin, """{"role":"operator"}""")))
        // The role is matched to the caller's roles without regard to case.
        val asAdmin = client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", admin, """{"role":"ADMIN"}""")
        assertEquals(HttpStatusCode.OK, asAdmin.status)
    }

    @Test
    fun `project workflows are created, listed, renamed and annotated by members only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (outsider, _) = signUp(client, "bob@example.com")
        val project = dataOf(client.api(HttpMethod.Post, "/api/v2/projects", admin, """{"name":"Ops"}"""))
            .jsonObject["projectId"]!!.jsonPrimitive.long
        val base = "/api/v2/projects/$project/workflows"
        val id = newId()

        assertEquals(HttpStatusCode.Created, client.api(HttpMethod.Post, base, admin, create(weatherWorkflow(id))).status)
        val listed = dataOf(client.api(HttpMethod.Get, base, admin)).jsonObject["workflows"]!!.jsonArray
        assertTrue(listed.any { it.jsonObject["id"]!!.jsonPrimitive.content == id })

        val renamed = dataOf(client.api(HttpMethod.Put, "$base/$id/name", admin, """{"name":"Seoul weather"}""")).jsonObject
        assertEquals("Seoul weather", renamed["name"]!!.jsonPrimitive.content)
        assertEquals(project, renamed["projectId"]!!.jsonPrimitive.long)
        val annotated = dataOf(client.api(HttpMethod.Patch, "$base/$id/metadata", admin, """{"note":"daily","color":"blue"}""")).jsonObject
        assertEquals("daily", annotated["note"]!!.jsonPrimitive.content)
        assertEquals("blue", annotated["color"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Get, base, outsider).status)
        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Put, "$base/$id/name", outsider, """{"name":"x"}""").status)
        assertEquals("400 INVALID_PROJECT_ID", refusal(client.api(HttpMethod.Get, "/api/v2/projects/ops/workflows", admin)))
    }

    @Test
    fun `a workflow is updated and annotated by its owner only, with listed colours, and deleted`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        val id = newId()
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id)))

        assertEquals("403 NOT_OWNER",
            refusal(client.api(HttpMethod.Patch, "/api/v2/workflows/$id/metadata", other, """{"color":"red"}""")))
        assertEquals("400 INVALID_COLOR",
            refusal(client.api(HttpMethod.Patch, "/api/v2/workflows/$id/metadata", admin, """{"color":"Red"}""")))
        val annotated = dataOf(client.api(HttpMethod.Patch, "/api/v2/workflows/$id/metadata", admin, """{"note":"n","color":"red"}""")).jsonObject
        assertEquals("n red", "${annotated["note"]!!.jsonPrimitive.content} ${annotated["color"]!!.jsonPrimitive.content}")
        assertEquals("404 NOT_FOUND",
            refusal(client.api(HttpMethod.Patch, "/api/v2/workflows/${newId()}/metadata", admin, """{"color":"red"}""")))

        val renamed = weatherWorkflow(id).replace("Weather note", "Weather digest")
        assertEquals(HttpStatusCode.Forbidden, client.api(HttpMethod.Put, "/api/v2/workflows/$id", other, create(renamed)).status)
        val updated = dataOf(client.api(HttpMethod.Put, "/api/v2/workflows/$id", admin, create(renamed))).jsonObject
        assertEquals("Weather digest", updated["name"]!!.jsonPrimitive.content)
        assertEquals(renamed, updated["rawJson"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Delete, "/api/v2/workflows/$id", admin).status)
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Get, "/api/v2/workflows/$id", admin)))
    }

    @Test
    fun `another user's private workflow is not executed, with or without fix`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        useStandInLlm(admin)
        val id = newId()
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id)))

        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/$id/execute", other, "{}")))
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/$id/execute", other, """{"fix":true}""")))
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Post, "/api/v2/workflows/$id/run", other, "{}")))
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Post, "/api/v2/workflows/$id/execute", admin, "{}").status)
    }

    @Test
    fun `a workflow's schedule is set by its owner only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (other, _) = signUp(client, "bob@example.com")
        val id = newId()
        client.api(HttpMethod.Post, "/api/v2/workflows", admin, create(weatherWorkflow(id)))

        val cron = """{"cronExpression":"0 9 * * 1-5","enabled":false}"""
        assertEquals("403 NOT_OWNER", refusal(client.api(HttpMethod.Put, "/api/v2/workflows/$id/schedule", other, cron)))
        val schedule = dataOf(client.api(HttpMethod.Put, "/api/v2/workflows/$id/schedule", admin, cron)).jsonObject
        assertEquals("0 9 * * 1-5", schedule["cronExpression"]!!.jsonPrimitive.content)
    }

    @Test
    fun `an ownerless project workflow is changed by the project's members only`() = testApplication {
        application { module(dbUrl = TestServer.freshDbUrl(db)) }
        val (admin, _) = signUp(client, "ada@example.com")
        val (outsider, _) = signUp(client, "bob@example.com")
        val project = dataOf(client.api(HttpMethod.Post, "/api/v2/projects", admin, """{"name":"Ops"}"""))
            .jsonObject["projectId"]!!.jsonPrimitive.long
        val id = newId()
        // A project's workflow with no owner, as a stored row without a user reads back.
        ServiceRegistry.saveWorkflow(WorkflowEntry(id, HlwParser.parse(weatherWorkflow(id)), weatherWorkflow(id), Instant.now().toString(), projectId = project))

        val cron = """{"cronExpression":"0 9 * * *"}"""
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Patch, "/api/v2/workflows/$id/metadata", outsider, """{"color":"red"}""")))
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Put, "/api/v2/workflows/$id/schedule", outsider, cron)))
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Put, "/api/v2/workflows/$id/visibility", outsider, """{"visibility":"PRIVATE"}""")))
        assertEquals("404 NOT_FOUND", refusal(client.api(HttpMethod.Put, "/api/v2/workflows/$id", outsider, create(weatherWorkflow(id)))))
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Patch, "/api/v2/workflows/$id/metadata", admin, """{"color":"blue"}""").status)
        assertEquals(HttpStatusCode.OK, client.api(HttpMethod.Put, "/api/v2/workflows/$id/schedule", admin, cron).status)
        assertEquals("blue", ServiceRegistry.findWorkflow(id)!!.color)
    }

    @Test
    fun `node advice asks the server LLM about the node, and answers 503 without one`() {
        val advice = """{"type":"act","description":"Send the monthly invoice to finance"}"""
        testApplication {
            application { module(dbUrl = TestServer.freshDbUrl(db)) }
            val (admin, _) = signUp(client, "ada@example.com")
            assertEquals("503 LLM_UNAVAILABLE", refusal(client.api(HttpMethod.Post, "/api/v2/hlw/node-advice", admin, advice)))
        }
        testApplication {
            val url = TestServer.freshDbUrl(db)
            TestServer.seedStandInLlm(db)
            application { module(dbUrl = url) }
            val (admin, _) = signUp(client, "ada@example.com")
            val res = client.api(HttpMethod.Post, "/api/v2/hlw/node-advice", admin, advice)
            assertEquals(HttpStatusCode.OK, res.status)
            // The stand-in's reply is not JSON, so the route hands it on as the advice.
            val text = (dataOf(res) as JsonObject)["advice"]!!.jsonPrimitive.content
            assertTrue("Send the monthly invoice to finance" in text, text)
        }
    }
}
