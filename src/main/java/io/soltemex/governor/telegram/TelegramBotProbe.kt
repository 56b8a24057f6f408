package io.soltemex.governor.telegram

import io.soltemex.governor.ConversationalGovernor
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 텔레그램 봇 연결 확인 — getMe로 봇 정보를, getUpdates로 봇이 본 대화방을 모은다.
 *
 * Bot API 주소는 공개 주소 https://api.telegram.org 이고, 설정 SOLTEMEX_TELEGRAM_API_URL이 있으면 그 주소로 바꾼다.
 */
object TelegramBotProbe {

    data class Chat(val chatId: Long, val title: String?, val type: String?)

    data class ProbeResult(
        val success: Boolean,
        val botId: Long? = null,
        val botUsername: String? = null,
        val botName: String? = null,
        val chats: List<Chat> = emptyList(),
        val error: String? = null
    )

    private val json = Json { ignoreUnknownKeys = true }

    private fun get(url: String): JsonObject {
        val req = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(15)).GET().build()
        val resp = ConversationalGovernor.httpClient.send(req, HttpResponse.BodyHandlers.ofString())
        return json.parseToJsonElement(resp.body()).jsonObject
    }

    fun probe(botToken: String): ProbeResult = try {
        val base = System.getenv("SOLTEMEX_TELEGRAM_API_URL")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: "https://api.telegram.org"
        val me = get("$base/bot$botToken/getMe")
        if (me["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            ProbeResult(false, error = (me["description"] as? JsonPrimitive)?.contentOrNull ?: "getMe failed")
        } else {
            val bot = me["result"]!!.jsonObject
            val updates = get("$base/bot$botToken/getUpdates?limit=100")["result"]?.jsonArray ?: emptyList()
            // 메시지·채널글·멤버 변경 어디에든 실린 chat을 모아 id로 중복 제거
            val chats = updates.mapNotNull { u ->
                u.jsonObject.values.mapNotNull { (it as? JsonObject)?.get("chat") as? JsonObject }.firstOrNull()
            }.map { c ->
                val title = (c["title"] ?: c["username"] ?: c["first_name"])?.jsonPrimitive?.contentOrNull
                Chat(c["id"]!!.jsonPrimitive.longOrNull ?: 0L, title, c["type"]?.jsonPrimitive?.contentOrNull)
            }.distinctBy { it.chatId }
            ProbeResult(
                true,
                bot["id"]?.jsonPrimitive?.longOrNull,
                bot["username"]?.jsonPrimitive?.contentOrNull,
                bot["first_name"]?.jsonPrimitive?.contentOrNull,
                chats
            )
        }
    } catch (e: Exception) {
        ProbeResult(false, error = "${e::class.simpleName}: ${e.message}")
    }
}
