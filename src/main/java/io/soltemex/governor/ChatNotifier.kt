package io.soltemex.governor

import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.registry.ServiceRegistry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 메신저/협업 서비스 연결 확인과 메시지 전송
 *
 * 각 서비스 API의 주소는 그 서비스의 공개 API 주소이고, 설정(환경 변수 SOLTEMEX_{서비스}_API_URL)이
 * 있으면 그 주소로 바꾼다. 메신저 전송 토큰은 SOLTEMEX_{서비스}_TOKEN에서 읽는다.
 */
object ChatNotifier {

    /** 연결 확인 결과 — 성공이면 display에 계정 표시 이름 */
    data class ProbeResult(val ok: Boolean, val display: String? = null, val error: String? = null)

    data class DiscordChannel(val id: String, val name: String, val guildId: String, val guildName: String, val type: Int)
    data class DiscordProbe(
        val ok: Boolean, val botUsername: String? = null, val botId: String? = null,
        val guilds: List<Pair<String, String>> = emptyList(), val channels: List<DiscordChannel> = emptyList(),
        val error: String? = null
    )

    data class SlackChannel(val id: String, val name: String, val isMember: Boolean, val isPrivate: Boolean)
    data class SlackAuth(
        val ok: Boolean, val team: String? = null, val teamId: String? = null, val url: String? = null,
        val botUserId: String? = null, val channels: List<SlackChannel> = emptyList(), val error: String? = null
    )

    data class KakaoWorkConversation(val id: String, val type: String?, val name: String?)
    data class KakaoWorkConversations(val ok: Boolean, val conversations: List<KakaoWorkConversation> = emptyList(), val error: String? = null)

    data class TeamsChat(val id: String, val topic: String?, val type: String?)
    data class TeamsTeam(val id: String, val name: String?)
    data class MicrosoftAccount(
        val ok: Boolean, val displayName: String? = null, val email: String? = null,
        val chats: List<TeamsChat> = emptyList(), val teams: List<TeamsTeam> = emptyList(), val error: String? = null
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** 서비스별 공개 API 주소 */
    private val publicApiUrls = mapOf(
        "SLACK" to "https://slack.com/api",
        "DISCORD" to "https://discord.com/api/v10",
        "KAKAOWORK" to "https://api.kakaowork.com/v1",
        "KAKAOTALK" to "https://kapi.kakao.com",
        "LINE" to "https://api.line.me/v2",
        "GRAPH" to "https://graph.microsoft.com/v1.0",
        "LINEAR" to "https://api.linear.app/graphql",
        "NOTION" to "https://api.notion.com/v1",
        "GMAIL" to "https://gmail.googleapis.com/gmail/v1"
    )

    private fun apiUrl(service: String): String =
        System.getenv("SOLTEMEX_${service}_API_URL")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: publicApiUrls.getValue(service)

    /** HTTP 호출 — 상태 코드와 본문 */
    private fun http(method: String, url: String, headers: Map<String, String>, body: String? = null): Pair<Int, String> {
        val builder = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(15))
        headers.forEach { (k, v) -> builder.header(k, v) }
        builder.method(method, if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body))
        val resp = ConversationalGovernor.httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        return resp.statusCode() to resp.body()
    }

    private fun obj(text: String): JsonObject = json.parseToJsonElement(text).jsonObject
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.arr(key: String): JsonArray = (this[key] as? JsonArray) ?: JsonArray(emptyList())

    /** 실패를 결과 객체로 바꾼다 */
    private inline fun <T> guarded(onError: (String) -> T, block: () -> T): T =
        try { block() } catch (e: Exception) { onError("${e::class.simpleName}: ${e.message}") }

    // ── Slack ──

    fun authTest(token: String): SlackAuth = guarded({ SlackAuth(false, error = it) }) {
        val base = apiUrl("SLACK")
        val auth = mapOf("Authorization" to "Bearer $token")
        val me = obj(http("POST", "$base/auth.test", auth).second)
        if (me["ok"]?.jsonPrimitive?.booleanOrNull != true) return SlackAuth(false, error = me["error"].str() ?: "auth.test failed")
        val list = obj(http("GET", "$base/conversations.list?types=public_channel,private_channel&limit=200", auth).second)
        val channels = list.arr("channels").map { it.jsonObject }.map {
            SlackChannel(it["id"].str() ?: "", it["name"].str() ?: "", it["is_member"]?.jsonPrimitive?.booleanOrNull ?: false, it["is_private"]?.jsonPrimitive?.booleanOrNull ?: false)
        }
        SlackAuth(true, me["team"].str(), me["team_id"].str(), me["url"].str(), me["user_id"].str(), channels)
    }

    // ── Discord ──

    fun fetchDiscordAccount(botToken: String): DiscordProbe = guarded({ DiscordProbe(false, error = it) }) {
        val base = apiUrl("DISCORD")
        val auth = mapOf("Authorization" to "Bot $botToken")
        val (status, body) = http("GET", "$base/users/@me", auth)
        if (status != 200) return DiscordProbe(false, error = "HTTP $status")
        val me = obj(body)
        val guilds = json.parseToJsonElement(http("GET", "$base/users/@me/guilds", auth).second).jsonArray
            .map { it.jsonObject["id"].str().orEmpty() to it.jsonObject["name"].str().orEmpty() }
        val channels = guilds.flatMap { (gid, gname) ->
            json.parseToJsonElement(http("GET", "$base/guilds/$gid/channels", auth).second).jsonArray.map { c ->
                val o = c.jsonObject
                DiscordChannel(o["id"].str().orEmpty(), o["name"].str().orEmpty(), gid, gname, o["type"]?.jsonPrimitive?.intOrNull ?: 0)
            }
        }
        DiscordProbe(true, me["username"].str(), me["id"].str(), guilds, channels)
    }

    // ── KakaoWork ──

    fun listConversations(appKey: String): KakaoWorkConversations = guarded({ KakaoWorkConversations(false, error = it) }) {
        val base = apiUrl("KAKAOWORK")
        val res = obj(http("GET", "$base/conversations.list?limit=100", mapOf("Authorization" to "Bearer $appKey")).second)
        if (res["success"]?.jsonPrimitive?.booleanOrNull != true) {
            return KakaoWorkConversations(false, error = res["error"]?.let { (it as? JsonObject)?.get("message").str() ?: it.toString() } ?: "request failed")
        }
        KakaoWorkConversations(true, res.arr("conversations").map { it.jsonObject }.map {
            KakaoWorkConversation(it["id"].str().orEmpty(), it["type"].str(), it["name"].str())
        })
    }

    // ── Microsoft (Teams) — 사용자의 저장된 OAuth 토큰 ──

    private fun oauthToken(type: ServiceType, userId: Long): String? {
        val repo = ServiceRegistry.credentialRepository ?: return null
        val credId = repo.findByServiceType(type, userId) ?: return null
        return repo.loadData(credId)?.get("access_token")
    }

    fun loadMicrosoftAccount(userId: Long): MicrosoftAccount = guarded({ MicrosoftAccount(false, error = it) }) {
        val base = apiUrl("GRAPH")
        val token = oauthToken(ServiceType.OAUTH_MICROSOFT, userId) ?: return MicrosoftAccount(false, error = "Microsoft account is not connected")
        val auth = mapOf("Authorization" to "Bearer $token")
        val (status, body) = http("GET", "$base/me", auth)
        if (status != 200) return MicrosoftAccount(false, error = "HTTP $status")
        val me = obj(body)
        val chats = obj(http("GET", "$base/me/chats", auth).second).arr("value").map { it.jsonObject }
            .map { TeamsChat(it["id"].str().orEmpty(), it["topic"].str(), it["chatType"].str()) }
        val teams = obj(http("GET", "$base/me/joinedTeams", auth).second).arr("value").map { it.jsonObject }
            .map { TeamsTeam(it["id"].str().orEmpty(), it["displayName"].str()) }
        MicrosoftAccount(true, me["displayName"].str(), me["mail"].str() ?: me["userPrincipalName"].str(), chats, teams)
    }

    // ── 협업 도구 ──

    fun checkLinearViewer(apiKey: String): ProbeResult = guarded({ ProbeResult(false, error = it) }) {
        val base = apiUrl("LINEAR")
        val (status, body) = http("POST", base, mapOf("Authorization" to apiKey, "Content-Type" to "application/json"),
            """{"query":"{ viewer { name email } }"}""")
        val viewer = (obj(body)["data"] as? JsonObject)?.get("viewer") as? JsonObject
        if (status != 200 || viewer == null) ProbeResult(false, error = "HTTP $status") else ProbeResult(true, viewer["name"].str() ?: viewer["email"].str())
    }

    fun checkNotionUser(key: String): ProbeResult = guarded({ ProbeResult(false, error = it) }) {
        val base = apiUrl("NOTION")
        val (status, body) = http("GET", "$base/users/me", mapOf("Authorization" to "Bearer $key", "Notion-Version" to "2022-06-28"))
        if (status != 200) return ProbeResult(false, error = "HTTP $status")
        val me = obj(body)
        val bot = (me["bot"] as? JsonObject)?.get("workspace_name").str()
        ProbeResult(true, me["name"].str() ?: bot)
    }

    /** Jira는 사용자가 준 사이트 주소로 직접 확인한다 */
    fun probeJiraAccount(baseUrl: String, email: String, apiToken: String): ProbeResult = guarded({ ProbeResult(false, error = it) }) {
        val basic = Base64.getEncoder().encodeToString("$email:$apiToken".toByteArray())
        val (status, body) = http("GET", "${baseUrl.trimEnd('/')}/rest/api/3/myself", mapOf("Authorization" to "Basic $basic", "Accept" to "application/json"))
        if (status != 200) ProbeResult(false, error = "HTTP $status") else ProbeResult(true, obj(body)["displayName"].str())
    }

    /** 주소에 HTTP로 닿는지 — 4xx도 서버가 답했으므로 닿은 것으로 본다 */
    fun probeHttpReachability(url: String): ProbeResult = guarded({ ProbeResult(false, error = it) }) {
        val (status, _) = http("GET", url, emptyMap())
        if (status in 200..499) ProbeResult(true, "HTTP $status") else ProbeResult(false, error = "HTTP $status")
    }

    /**
     * SMTP 로그인 확인 — 465는 SSL로, 그 밖은 평문 연결 후 STARTTLS로 AUTH LOGIN까지 해 본다.
     */
    fun probeSmtpLogin(host: String, port: Int, user: String, password: String): ProbeResult = guarded({ ProbeResult(false, error = it) }) {
        val raw = if (port == 465) SSLSocketFactory.getDefault().createSocket(host, port)
            else Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
        raw.soTimeout = 10_000
        var socket: Socket = raw
        socket.use {
            var reader = BufferedReader(InputStreamReader(socket.getInputStream()))
            var writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))
            fun reply(): Pair<Int, String> {
                var line: String
                val all = StringBuilder()
                do { line = reader.readLine() ?: throw IllegalStateException("connection closed"); all.appendLine(line) } while (line.length > 3 && line[3] == '-')
                return line.take(3).toInt() to all.toString()
            }
            fun cmd(c: String): Pair<Int, String> { writer.write(c + "\r\n"); writer.flush(); return reply() }
            if (reply().first != 220) return ProbeResult(false, error = "no SMTP greeting")
            val ehlo = cmd("EHLO soltemex")
            if (port != 465 && "STARTTLS" in ehlo.second.uppercase()) {
                if (cmd("STARTTLS").first != 220) return ProbeResult(false, error = "STARTTLS refused")
                socket = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, host, port, true) as SSLSocket
                reader = BufferedReader(InputStreamReader(socket.getInputStream()))
                writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream()))
                cmd("EHLO soltemex")
            }
            if (cmd("AUTH LOGIN").first != 334) return ProbeResult(false, error = "AUTH LOGIN not supported")
            cmd(Base64.getEncoder().encodeToString(user.toByteArray()))
            val (code, text) = cmd(Base64.getEncoder().encodeToString(password.toByteArray()))
            runCatching { cmd("QUIT") }
            if (code == 235) ProbeResult(true, user) else ProbeResult(false, error = text.trim())
        }
    }

    /**
     * 사용자의 Google 연결로 메일을 보낸다 (Gmail API messages/send). 성공이면 메시지 id.
     */
    fun sendMail(to: String, subject: String, body: String, senderUserId: Long?): Result<String> = runCatching {
        val base = apiUrl("GMAIL")
        val token = senderUserId?.let { oauthToken(ServiceType.OAUTH_GOOGLE, it) } ?: error("Google account is not connected")
        val encodedSubject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString(subject.toByteArray()) + "?="
        val mime = "To: $to\r\nSubject: $encodedSubject\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n$body"
        val payload = buildJsonObject { put("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mime.toByteArray())) }
        val (status, resp) = http("POST", "$base/users/me/messages/send", mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json"), payload.toString())
        check(status in 200..299) { "HTTP $status: ${resp.take(200)}" }
        obj(resp)["id"].str() ?: "sent"
    }

    // ── 메신저 전송 ──

    /**
     * 메신저로 메시지 전송 — 결과를 한 줄로 돌려준다 (성공: "✓ …", 실패: "✗ …").
     *
     * @param platform slack, discord, kakaowork, kakaotalk, line
     * @param target 채널/대화방/사용자 id (카카오톡은 빈 값)
     */
    fun send(platform: String, target: String, message: String, sessionId: String?): String = guarded({ "✗ $platform: $it" }) {
        val service = platform.uppercase()
        if (service !in publicApiUrls) return "✗ unknown platform: $platform"
        val base = apiUrl(service)
        val token = System.getenv("SOLTEMEX_${service}_TOKEN") ?: return "✗ $platform: SOLTEMEX_${service}_TOKEN is not set"
        val jsonHeaders = mapOf("Content-Type" to "application/json")
        val (status, body) = when (platform) {
            "slack" -> http("POST", "$base/chat.postMessage", jsonHeaders + ("Authorization" to "Bearer $token"),
                buildJsonObject { put("channel", target); put("text", message) }.toString())
            "discord" -> http("POST", "$base/channels/$target/messages", jsonHeaders + ("Authorization" to "Bot $token"),
                buildJsonObject { put("content", message.take(2000)) }.toString())
            "kakaowork" -> http("POST", "$base/messages.send", jsonHeaders + ("Authorization" to "Bearer $token"),
                buildJsonObject { put("conversation_id", target); put("text", message) }.toString())
            "line" -> http("POST", "$base/bot/message/push", jsonHeaders + ("Authorization" to "Bearer $token"),
                """{"to":${JsonPrimitive(target)},"messages":[{"type":"text","text":${JsonPrimitive(message.take(5000))}}]}""")
            "kakaotalk" -> http("POST", "$base/v2/api/talk/memo/default/send",
                mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/x-www-form-urlencoded"),
                "template_object=" + URLEncoder.encode("""{"object_type":"text","text":${JsonPrimitive(message.take(200))},"link":{}}""", "UTF-8"))
            else -> return "✗ unknown platform: $platform"
        }
        // Slack과 KakaoWork는 200이어도 본문의 ok/success로 실패를 알린다
        val okFlag = runCatching { obj(body).let { it["ok"] ?: it["success"] }?.jsonPrimitive?.booleanOrNull }.getOrNull()
        println("[NOTIFY] $platform → ${target.ifEmpty { "me" }} (session=${sessionId?.take(8)}): HTTP $status")
        if (status in 200..299 && okFlag != false) "✓ $platform: sent to ${target.ifEmpty { "me" }}" else "✗ $platform: HTTP $status ${body.take(200)}"
    }
}
