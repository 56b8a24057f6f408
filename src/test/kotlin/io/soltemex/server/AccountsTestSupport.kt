package io.soltemex.server

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.TestApplication
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.test.assertEquals

/**
 * One server per test class on a fresh database [db] under Ktor's test host; [before] runs on that
 * database before the server starts. The first account, [admin], is the installation's admin.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ServerTest(db: String, before: () -> Unit = {}) {
    private val app: TestApplication
    protected val api: Api
    protected val admin: Account

    init {
        val url = TestServer.freshDbUrl(db)
        before()
        app = TestApplication { application { module(dbUrl = url) } }
        api = Api(app.client)
        admin = runBlocking { api.register("admin@example.com") }
    }

    /** Runs [block] against this class's server. */
    protected fun serve(block: suspend Api.() -> Unit) = runBlocking { api.block() }

    @AfterAll
    fun stopServer() = app.stop()
}

/** One HTTP answer: status and body text, with the `ApiResponse` envelope read on demand. */
class Reply(val status: HttpStatusCode, val text: String) {
    val body: JsonObject get() = Json.parseToJsonElement(text).jsonObject
    val data: JsonElement get() = body["data"]!!
    val code: String? get() = ((body["error"] as? JsonObject)?.get("code"))?.jsonPrimitive?.contentOrNull
    fun str(field: String): String? = data.jsonObject[field]?.jsonPrimitive?.contentOrNull
    fun list(field: String? = null): JsonArray = (if (field == null) data else data.jsonObject[field]!!) as JsonArray

    /** Asserts the status (and error code when given) and returns this reply. */
    fun expect(status: HttpStatusCode, code: String? = null): Reply {
        assertEquals(status, this.status, text)
        if (code != null) assertEquals(code, this.code, text)
        return this
    }
}

data class Account(val token: String, val userId: Long, val email: String)

/** Calls under /api/v2 with an optional bearer token (JWT or API key) and a JSON body. */
class Api(private val client: HttpClient) {

    suspend fun call(method: HttpMethod, path: String, token: String? = null, body: String? = null): Reply {
        val response = client.request("/api/v2$path") {
            this.method = method
            if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
            if (body != null) { contentType(ContentType.Application.Json); setBody(body) }
        }
        return Reply(response.status, response.bodyAsText())
    }

    suspend fun get(path: String, token: String? = null) = call(HttpMethod.Get, path, token)
    suspend fun post(path: String, token: String? = null, body: String? = "{}") = call(HttpMethod.Post, path, token, body)
    suspend fun put(path: String, token: String? = null, body: String) = call(HttpMethod.Put, path, token, body)
    suspend fun patch(path: String, token: String? = null, body: String) = call(HttpMethod.Patch, path, token, body)
    suspend fun delete(path: String, token: String? = null) = call(HttpMethod.Delete, path, token)

    /** Registers an account (the first one of a database is its admin). */
    suspend fun register(email: String, password: String = "password-1"): Account {
        val r = post("/register", body = """{"email":"$email","password":"$password","displayName":"${email.substringBefore('@')}"}""")
            .expect(HttpStatusCode.Created)
        return Account(r.str("token")!!, r.data.jsonObject["userId"]!!.jsonPrimitive.long, email)
    }

    /** Creates a project owned by [owner] and returns its id. */
    suspend fun project(owner: Account, name: String = "Alpha"): Long =
        post("/projects", owner.token, """{"name":"$name"}""").expect(HttpStatusCode.Created)
            .data.jsonObject["projectId"]!!.jsonPrimitive.long

    /** Issues an API key for [projectId] and returns the plain key. */
    suspend fun apiKey(owner: Account, projectId: Long): String =
        post("/projects/$projectId/api-keys", owner.token, """{"label":"ci"}""").expect(HttpStatusCode.Created).str("key")!!

    /** Points the system LLM config (applied to all) at the LLM stand-in; [admin] must be the admin. */
    suspend fun systemLlmToStandIn(admin: Account) {
        put("/system/llm", admin.token, """{"llmProvider":"GEMINI","llmBaseUrl":"${TestServer.llmBaseUrl}",
            "apiKey":"standin-key","governorModel":"gemini-2.5-flash","applyToAll":true}""").expect(HttpStatusCode.OK)
    }

    /** Opens a session for [token] and returns its id. */
    suspend fun session(token: String): String =
        post("/sessions", token).expect(HttpStatusCode.Created).str("id")!!

    /** Sends a chat message; the reply is the SSE text. */
    suspend fun chat(token: String, sessionId: String, message: String): Reply =
        post("/sessions/$sessionId/chat", token, Json.encodeToString(JsonObject.serializer(),
            JsonObject(mapOf("message" to kotlinx.serialization.json.JsonPrimitive(message)))))
}

/** The final `response` event of an SSE chat reply. */
fun Reply.finalChatResponse(): JsonObject =
    text.lineSequence().filter { it.startsWith("data: ") }
        .map { it.removePrefix("data: ").trim() }
        .filter { it.startsWith("{") && it.contains("\"isFinal\"") }
        .map { Json.parseToJsonElement(it).jsonObject }
        .last { it["isFinal"]?.jsonPrimitive?.contentOrNull == "true" }
