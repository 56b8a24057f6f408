package io.soltemex.server

import io.ktor.http.HttpStatusCode
import io.soltemex.audit.AuditAction
import io.soltemex.audit.AuditRecord
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Project delete, replies with mixed-type maps, API keys bound to their project and expiry, the daily request limit. */
class ProjectKeysQuotaTest : ServerTest("soltemex_t_projects_keys") {

    @Test
    fun `the owner deletes a project and it is gone`() = serve {
        val ada = register("d-ada@example.com")
        project(ada, "Default")
        val pid = project(ada, "Doomed")
        assertTrue(delete("/projects/$pid", ada.token).expect(HttpStatusCode.OK).data.jsonObject["deleted"]!!.jsonPrimitive.boolean)
        get("/projects/$pid", ada.token).expect(HttpStatusCode.NotFound, "NOT_FOUND")
        assertEquals(listOf("Default"), get("/projects", ada.token).list("projects").map { it.jsonObject["name"]!!.jsonPrimitive.content })
    }

    @Test
    fun `replies whose data mixes value types serialize`() = serve {
        val bob = register("r-bob@example.com")
        val reset = put("/system/users/${bob.userId}/password", admin.token, """{"newPassword":"password-2"}""").expect(HttpStatusCode.OK)
        assertTrue(reset.body["success"]!!.jsonPrimitive.boolean)
        assertEquals(bob.userId, reset.data.jsonObject["userId"]!!.jsonPrimitive.long)
        assertEquals(bob.email, reset.str("email"))

        val usage = get("/projects/${project(bob)}/manage/usage", bob.token).expect(HttpStatusCode.OK)
        assertTrue(usage.body["success"]!!.jsonPrimitive.boolean)
        assertEquals(java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(), usage.str("date"))
        assertEquals("0", usage.str("limit"))
    }

    @Test
    fun `an API key reaches only its own project`() = serve {
        val ada = register("k-ada@example.com")
        project(ada, "Default")
        val mine = project(ada, "Mine")
        val other = project(ada, "Other")
        val key = apiKey(ada, mine)
        get("/projects/$mine", key).expect(HttpStatusCode.OK)
        get("/projects/$other", key).expect(HttpStatusCode.Forbidden, "PROJECT_MISMATCH")
        post("/projects/$other/api-keys", key, """{"label":"x"}""").expect(HttpStatusCode.Forbidden, "PROJECT_MISMATCH")
        delete("/projects/$other", key).expect(HttpStatusCode.Forbidden, "PROJECT_MISMATCH")
        get("/projects/$other", ada.token).expect(HttpStatusCode.OK)
    }

    @Test
    fun `a project's key list holds only that project's keys`() = serve {
        val ada = register("l-ada@example.com")
        val first = project(ada, "First")
        val second = project(ada, "Second")
        post("/projects/$first/api-keys", ada.token, """{"label":"first"}""").expect(HttpStatusCode.Created)
        post("/projects/$second/api-keys", ada.token, """{"label":"second"}""").expect(HttpStatusCode.Created)
        val keys = get("/projects/$first/api-keys", ada.token).expect(HttpStatusCode.OK).list("keys")
        assertEquals(listOf("first"), keys.map { it.jsonObject["label"]!!.jsonPrimitive.content })
    }

    @Test
    fun `an API key past its expiry is refused`() = serve {
        val ada = register("e-ada@example.com")
        val pid = project(ada)
        val expired = post("/projects/$pid/api-keys", ada.token, """{"label":"old","expiresAt":"2020-01-01T00:00:00Z"}""")
            .expect(HttpStatusCode.Created).str("key")!!
        get("/me", expired).expect(HttpStatusCode.Unauthorized)
        val valid = post("/projects/$pid/api-keys", ada.token, """{"label":"new","expiresAt":"2999-01-01T00:00:00Z"}""")
            .expect(HttpStatusCode.Created).str("key")!!
        get("/me", valid).expect(HttpStatusCode.OK)
    }

    @Test
    fun `the default daily limit lets its last runs through and refuses the next`() = serve {
        systemLlmToStandIn(admin)
        val ada = register("q-ada@example.com")
        val workflow = """{"id":"wf-i16-quota","name":"Note","description":"Note it","nodes":[
            {"type":"observe","id":"look","description":"Describe the weather","output":"summary"}]}"""
        post("/workflows", ada.token, kotlinx.serialization.json.buildJsonObject {
            put("workflow", kotlinx.serialization.json.JsonPrimitive(workflow))
        }.toString()).expect(HttpStatusCode.Created)

        // The member has used all but 3 requests of the default limit today.
        val limit = System.getenv("SOLTEMEX_DEFAULT_DAILY_LIMIT")?.toIntOrNull() ?: 500
        val audit = ServiceRegistry.auditLog!!
        repeat(limit - 3) { audit.record(AuditRecord(executionPath = AuditAction.DIRECT_HLW_API, memberId = ada.userId.toString())) }
        audit.flush()

        repeat(3) { post("/workflows/wf-i16-quota/run", ada.token).expect(HttpStatusCode.OK) }
        post("/workflows/wf-i16-quota/run", ada.token).expect(HttpStatusCode.TooManyRequests, "RATE_LIMIT_EXCEEDED")
    }
}
