package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * KakaoWork 대화방 하나 (POST /probe/kakaowork).
 */
@Serializable
data class KakaoWorkConvInfo(
    val id: String,
    val type: String?,
    val name: String?
)
