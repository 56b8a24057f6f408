package io.soltemex.execution.impl

import io.soltemex.platform.crypto.MetaStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File

/**
 * ChatGPT OAuth Provider — Codex CLI 로그인의 OAuth access token 으로 OpenAI 호환 API 를 직접 HTTP 호출.
 *
 * 토큰: $CODEX_HOME/auth.json (기본 ~/.codex/auth.json) 의 tokens.access_token.
 * 엔드포인트: SOLTEMEX_CHATGPT_BASE_URL, 없으면 OpenAI 기본 엔드포인트. 호출은 OpenAIProvider 가 한다.
 */
class ChatGptOAuthProvider(
    private val delegate: OpenAIProvider
) : LlmProvider by delegate {

    companion object {
        const val DEFAULT_MODEL = "gpt-5.4"

        private fun authFile(): File {
            val home = System.getenv("CODEX_HOME")?.takeIf { it.isNotBlank() }
                ?: (System.getProperty("user.home") + File.separator + ".codex")
            return File(home, "auth.json")
        }

        /** auth.json 의 access token (없거나 읽을 수 없으면 null) */
        private fun accessToken(): String? = try {
            val root = Json.parseToJsonElement(authFile().readText()).jsonObject
            (root["tokens"] as? JsonObject)?.get("access_token")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        /** OAuth 로그인 토큰이 있는가 */
        fun isAvailable(): Boolean = accessToken() != null

        /** 토큰이 있으면 Codex 설정의 모델로 Provider 생성, 없으면 null */
        fun fromConfig(metaStore: MetaStore): ChatGptOAuthProvider? {
            val token = accessToken() ?: return null
            val model = metaStore.loadCodexConfig()?.defaultModel ?: DEFAULT_MODEL
            return ChatGptOAuthProvider(
                OpenAIProvider(
                    apiKey = token,
                    baseUrl = System.getenv("SOLTEMEX_CHATGPT_BASE_URL")?.takeIf { it.isNotBlank() }?.trimEnd('/')
                        ?: OpenAIProvider.DEFAULT_BASE_URL,
                    defaultModel = model,
                    label = "ChatGPT"
                )
            )
        }
    }
}
