package io.soltemex.server.dto.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializerOrNull

/**
 * 모든 API 응답의 공통 봉투.
 *
 * 성공이면 [data], 실패면 [error]가 채워진다.
 */
@Serializable
data class ApiResponse<out T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null
) {
    companion object {
        /** 성공 응답 */
        fun <T> success(data: T): ApiResponse<T> = ApiResponse(success = true, data = data)

        /** 오류 응답 (데이터 타입을 지정할 때) */
        @JvmName("errorOf")
        fun <T> error(error: ApiError): ApiResponse<T> = ApiResponse(success = false, error = error)

        /** 오류 응답 (데이터 없음) */
        fun error(error: ApiError): ApiResponse<Nothing> = ApiResponse(success = false, error = error)

        /** [ApiError] 를 받으면 오류 응답 */
        fun of(error: ApiError): ApiResponse<Nothing> = error(error)

        /** 그 밖의 값은 성공 응답 */
        fun <T> of(data: T): ApiResponse<T> = success(data)
    }
}

/**
 * 타입 인자의 serializer 를 컴파일 타입으로 찾지 못하는 응답을 쓰는 serializer.
 *
 * `ApiResponse.success(mapOf("userId" to 1L, "reset" to true))` 처럼 값의 타입이 섞인 data 는
 * `Map<String, Any>` 가 되어 serializer 가 없다. ContentNegotiation 의 Json 에 contextual 로 등록되어
 * 그런 응답에서만 쓰이며, data 를 실행 시점의 값에 따라 JSON 으로 바꾼 뒤 같은 봉투로 쓴다.
 */
object ApiResponseValueSerializer : KSerializer<ApiResponse<*>> {
    private val envelope = ApiResponse.serializer(JsonElement.serializer())

    override val descriptor: SerialDescriptor = envelope.descriptor

    override fun serialize(encoder: Encoder, value: ApiResponse<*>) {
        val json = (encoder as JsonEncoder).json
        envelope.serialize(encoder, ApiResponse(value.success, value.data?.let { toJson(json, it) }, value.error))
    }

    override fun deserialize(decoder: Decoder): ApiResponse<*> = envelope.deserialize(decoder)

    /** Map/컬렉션은 원소마다, 그 밖의 값은 제 클래스의 serializer 로 (없으면 문자열로) 바꾼다. */
    private fun toJson(json: Json, value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(json, v) })
        is Iterable<*> -> JsonArray(value.map { toJson(json, it) })
        is Array<*> -> JsonArray(value.map { toJson(json, it) })
        else -> json.serializersModule.serializerOrNull(value::class.java)
            ?.let { json.encodeToJsonElement(it, value) }
            ?: JsonPrimitive(value.toString())
    }
}
