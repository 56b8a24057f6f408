package io.soltemex.inlet

import kotlinx.serialization.json.JsonObject

/**
 * 채널 한 개의 수신기. INLET 종류 플러그인이 InletConfig로 만들어 주고, InletManager가
 * 시작과 정지를 맡는다.
 */
interface InletListener {

    /** start() 이후 stop() 전까지 true */
    val isRunning: Boolean

    suspend fun start()

    suspend fun stop()

    /** 채널 종류 (InletConfig.channelType) */
    val channelType: String

    /** 채널 플랫폼이 웹훅(callback)으로 보낸 본문을 처리한다 */
    suspend fun handleWebhook(payload: JsonObject)

    /**
     * 웹훅(callback) 요청이 채널 플랫폼이 보낸 것인지 검사한다. 플랫폼의 서명은 원문 본문과 헤더에
     * 걸리므로 파싱 전 바이트 [rawBody] 와 [headers] (이름은 대소문자 구분 없음)를 받는다.
     * false 면 요청은 401 로 거절되고 [handleWebhook] 는 불리지 않는다. 기본은 true (서명 없는 채널).
     */
    suspend fun verifyWebhook(rawBody: ByteArray, headers: Map<String, List<String>>): Boolean = true
}
