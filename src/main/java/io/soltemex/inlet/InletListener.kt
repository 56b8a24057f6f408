package io.soltemex.inlet

/**
 * 채널 한 개의 수신기. INLET 종류 플러그인이 InletConfig로 만들어 주고, InletManager가
 * 시작과 정지를 맡는다.
 */
interface InletListener {

    /** start() 이후 stop() 전까지 true */
    val isRunning: Boolean

    suspend fun start()

    suspend fun stop()
}
