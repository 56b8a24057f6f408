package io.soltemex.inlet

/**
 * 채널로 답장을 보내는 통로. 각 채널 플러그인이 구현해 InletListener의 이벤트와 함께 넘긴다.
 */
fun interface InletResponseSender {
    suspend fun sendReply(replyTo: String, text: String)
}
