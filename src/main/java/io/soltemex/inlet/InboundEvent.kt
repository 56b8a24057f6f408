package io.soltemex.inlet

/**
 * 채널 플랫폼에서 들어온 메시지 한 건.
 *
 * @property channelType 채널 종류 (플러그인 이름)
 * @property senderId 채널 내부 발신자 id
 * @property senderName 발신자 표시 이름
 * @property message 메시지 본문
 * @property replyTo 답장을 보낼 곳 (채널, 스레드 등 채널이 정하는 주소)
 */
data class InboundEvent(
    val channelType: String,
    val senderId: String,
    val senderName: String,
    val message: String,
    val replyTo: String
)
