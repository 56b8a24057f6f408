package io.soltemex.server

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Projects through /api/v2: create, list, members, policy and the project-creation setting. */
class ProjectsTest : ServerTest("soltemex_t_projects") {

    @Test
    fun `a user creates a project, lists it and sees himself as its owner`() = serve {
        val ada = register("t1-ada@example.com")
        val pid = project(ada, "Alpha")
        val list = get("/projects", ada.token).expect(HttpStatusCode.OK)
        assertEquals(listOf(pid), list.list("projects").map { it.jsonObject["projectId"]!!.jsonPrimitive.long })
        assertEquals("Alpha", get("/projects/$pid", ada.token).expect(HttpStatusCode.OK).str("name"))
        put("/projects/$pid", ada.token, """{"name":"Alpha 2","description":"renamed"}""").expect(HttpStatusCode.OK)
        assertEquals("renamed", get("/projects/$pid", ada.token).str("description"))

        val members = get("/projects/$pid/members", ada.token).expect(HttpStatusCode.OK).list("members")
        assertEquals(1, members.size)
        assertEquals(ada.email, members[0].jsonObject["email"]!!.jsonPrimitive.content)
        assertEquals("OWNER", members[0].jsonObject["role"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a project is hidden from non-members and names are required`() = serve {
        val ada = register("t2-ada@example.com")
        val bob = register("t2-bob@example.com")
        val pid = project(ada)
        get("/projects/$pid", bob.token).expect(HttpStatusCode.NotFound, "NOT_FOUND")
        put("/projects/$pid", bob.token, """{"name":"Taken"}""").expect(HttpStatusCode.Forbidden)
        get("/projects/$pid/members", bob.token).expect(HttpStatusCode.Forbidden)
        assertEquals(0, get("/projects", bob.token).list("projects").size)
        get("/projects/abc", ada.token).expect(HttpStatusCode.BadRequest, "INVALID_PROJECT_ID")
        post("/projects", ada.token, """{"name":"   "}""").expect(HttpStatusCode.BadRequest, "INVALID_INPUT")
    }

    @Test
    fun `the owner edits an existing policy and unsent fields keep their values`() = serve {
        val ada = register("t3-ada@example.com")
        val bob = register("t3-bob@example.com")
        val pid = project(ada)
        // A new project's policy holds the defaults and is edited at once.
        val fresh = get("/projects/$pid/policy", ada.token).expect(HttpStatusCode.OK)
        assertEquals("[]", fresh.str("allowedStepTypes"))
        assertFalse(fresh.data.jsonObject["hasLlmApiKey"]!!.jsonPrimitive.boolean)
        put("/projects/$pid/policy", ada.token, """{"maxRequestsPerDay":7}""").expect(HttpStatusCode.OK)

        // The project LLM config is kept in the same policy.
        put("/platform/projects/$pid/llm", ada.token, """{"llmProvider":"GEMINI","governorModel":"gemini-2.5-flash"}""")
            .expect(HttpStatusCode.OK)
        put("/projects/$pid/policy", ada.token, """{"maxRequestsPerDay":7}""").expect(HttpStatusCode.OK)
        val policy = get("/projects/$pid/policy", ada.token).expect(HttpStatusCode.OK).data.jsonObject
        assertEquals(7, policy["maxRequestsPerDay"]!!.jsonPrimitive.int)
        assertEquals("GEMINI", policy["llmProvider"]!!.jsonPrimitive.content)
        assertEquals("gemini-2.5-flash", policy["governorModel"]!!.jsonPrimitive.content)

        put("/projects/$pid/policy", bob.token, """{"maxRequestsPerDay":1000}""").expect(HttpStatusCode.Forbidden)
        put("/platform/projects/$pid/llm", bob.token, """{"llmProvider":"OPENAI"}""").expect(HttpStatusCode.Forbidden)
    }

    @Test
    fun `a project's policy is shown to its members only`() = serve {
        val ada = register("t7-ada@example.com")
        val bob = register("t7-bob@example.com")
        val pid = project(ada)
        get("/platform/projects/$pid/llm", ada.token).expect(HttpStatusCode.OK)
        get("/projects/$pid/policy", bob.token).expect(HttpStatusCode.Forbidden, "NOT_MEMBER")
        get("/platform/projects/$pid/llm", bob.token).expect(HttpStatusCode.Forbidden, "NOT_MEMBER")
    }

    @Test
    fun `the project-creation setting decides who may create projects`() = serve {
        val bob = register("t4-bob@example.com")
        put("/system/settings", bob.token, """{"projectCreationMode":"ALL"}""").expect(HttpStatusCode.Forbidden)
        put("/system/settings", admin.token, """{"projectCreationMode":"all"}""").expect(HttpStatusCode.BadRequest, "INVALID_MODE")

        put("/system/settings", admin.token, """{"projectCreationMode":"ADMIN_ONLY"}""").expect(HttpStatusCode.OK)
        post("/projects", bob.token, """{"name":"Beta"}""").expect(HttpStatusCode.Forbidden)
        project(admin, "Admin's")
        // ALLOWED needs a per-user grant, which only the admin gives.
        put("/system/settings", admin.token, """{"projectCreationMode":"ALLOWED"}""").expect(HttpStatusCode.OK)
        post("/projects", bob.token, """{"name":"Beta"}""").expect(HttpStatusCode.Forbidden)
        put("/system/users/${bob.userId}/permissions", bob.token, """{"canCreateProject":true}""").expect(HttpStatusCode.Forbidden)
        put("/system/users/${bob.userId}/permissions", admin.token, """{"canCreateProject":true}""").expect(HttpStatusCode.OK)
        project(bob, "Beta")
        put("/system/settings", admin.token, """{"projectCreationMode":"ALL"}""").expect(HttpStatusCode.OK)
        project(register("t4-cy@example.com"), "Gamma")
    }

    @Test
    fun `the owner keeps project memories that he lists, searches and reads back`() = serve {
        val ada = register("t6-ada@example.com")
        val bob = register("t6-bob@example.com")
        // Project and user ids differ, so a swap of the two cannot go unseen.
        val pid = listOf(project(ada, "M1"), project(ada, "M2")).first { it != ada.userId }
        val created = post("/projects/$pid/memories", ada.token, """{"type":"context","title":"Deploys","content":"on fridays"}""")
            .expect(HttpStatusCode.Created)
        val id = created.str("id")!!
        assertEquals("CONTEXT", created.str("type"))

        assertEquals(listOf("Deploys"), get("/projects/$pid/memories", ada.token).expect(HttpStatusCode.OK).list()
            .map { it.jsonObject["title"]!!.jsonPrimitive.content })
        assertEquals(listOf(id), get("/projects/$pid/memories/search?q=fridays", ada.token).expect(HttpStatusCode.OK).list()
            .map { it.jsonObject["id"]!!.jsonPrimitive.content })
        assertEquals("on fridays", get("/projects/$pid/memories/$id", ada.token).expect(HttpStatusCode.OK).str("content"))

        get("/projects/$pid/memories", bob.token).expect(HttpStatusCode.Forbidden)
        post("/projects/$pid/memories", bob.token, """{"title":"x","content":"y"}""").expect(HttpStatusCode.Forbidden)
    }

    @Test
    fun `an API key authenticates as its owner, is listed without its secret and can be revoked`() = serve {
        val ada = register("t5-ada@example.com")
        val bob = register("t5-bob@example.com")
        val pid = project(ada)
        val key = apiKey(ada, pid)
        assertEquals(ada.email, get("/me", key).expect(HttpStatusCode.OK).str("email"))

        val keys = get("/projects/$pid/api-keys", ada.token).expect(HttpStatusCode.OK).list("keys")
        assertEquals(1, keys.size)
        assertTrue(keys[0].jsonObject["key"].let { it == null || it is JsonNull })
        assertTrue(key.startsWith(keys[0].jsonObject["keyPrefix"]!!.jsonPrimitive.content))
        post("/projects/$pid/api-keys", bob.token, """{"label":"x"}""").expect(HttpStatusCode.Forbidden)

        val keyId = keys[0].jsonObject["id"]!!.jsonPrimitive.long
        delete("/api-keys/$keyId", ada.token).expect(HttpStatusCode.OK)
        val revoked = get("/projects/$pid/api-keys", ada.token).list("keys")[0].jsonObject["revokedAt"]
        assertTrue(revoked != null && revoked !is JsonNull)
    }
}
