package io.soltemex.server

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.soltemex.execution.impl.SimpleConnectionProvider
import io.soltemex.platform.TestDatabase
import io.soltemex.platform.crypto.ApiKeyCipher
import io.soltemex.platform.crypto.MetaStore
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.store.JdbcPlatformStore
import io.soltemex.stubs.startLlmStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.net.ServerSocket

/** What the HTTP tests share: a fresh database per test class and one LLM stand-in per test JVM. */
object TestServer {

    /** Port of the LLM stand-in on 127.0.0.1, started on first use. */
    val llmPort: Int by lazy {
        val port = ServerSocket(0).use { it.localPort }
        startLlmStandIn(port).start(wait = false)
        port
    }

    /** Base URL the Gemini provider uses to reach the stand-in. */
    val llmBaseUrl: String get() = "http://127.0.0.1:$llmPort/v1beta"

    /** JDBC URL of a fresh database [name] on the local MariaDB, for `module(dbUrl = …)`. */
    fun freshDbUrl(name: String): String {
        TestDatabase.fresh(name).close()
        return "jdbc:mysql://127.0.0.1:3306/$name?user=root"
    }

    /**
     * Stores in database [name] (made by [freshDbUrl]) the system LLM config that boot reads: Gemini on
     * the stand-in, applied to all, with an embedding model; the key is encrypted as the admin route does.
     */
    fun seedStandInLlm(name: String) {
        val db = SimpleConnectionProvider("jdbc:mysql://127.0.0.1:3306/$name", "root", null)
        MetaStore(db)
        JdbcPlatformStore(db).saveSystemLlmConfig(SystemLlmConfig(
            llmProvider = "GEMINI", llmBaseUrl = llmBaseUrl, llmApiKeyEnc = ApiKeyCipher.encrypt("stand-in-key"),
            governorModel = "gemini-2.5-flash", embeddingModel = "gemini-embedding-001", applyToAll = true
        ))
        db.close()
    }

    /** Registers [email] through POST /api/v2/register (the first user of a database is admin): its JWT and user id. */
    suspend fun signUp(client: HttpClient, email: String): Pair<String, Long> {
        val res = client.post("/api/v2/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$email","password":"password-123","displayName":"${email.substringBefore('@')}"}""")
        }
        check(res.status == HttpStatusCode.Created) { "register $email: ${res.status} ${res.bodyAsText()}" }
        val data = dataOf(res).jsonObject
        return data["token"]!!.jsonPrimitive.content to data["userId"]!!.jsonPrimitive.long
    }

    /** The `data` member of an ApiResponse body. */
    suspend fun dataOf(res: HttpResponse): JsonElement =
        Json.parseToJsonElement(res.bodyAsText()).jsonObject["data"] ?: error("no data in ${res.bodyAsText()}")

    /** The status and error code of a refused call, e.g. "404 NOT_FOUND" (StatusPages gives every 403 the code FORBIDDEN). */
    suspend fun refusal(res: HttpResponse): String =
        "${res.status.value} " + Json.parseToJsonElement(res.bodyAsText()).jsonObject["error"]?.jsonObject?.get("code")?.jsonPrimitive?.content

    /** A request to [path] with [token] as bearer and [json] as the body, each when given. */
    suspend fun HttpClient.api(method: HttpMethod, path: String, token: String? = null, json: String? = null): HttpResponse =
        request(path) {
            this.method = method
            token?.let { bearerAuth(it) }
            json?.let { contentType(ContentType.Application.Json); setBody(it) }
        }
}
