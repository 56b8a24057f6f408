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
}
