package io.soltemex.server.config

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.common.ApiResponseValueSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/*
 * Content Negotiation Configuration
 *
 * JSON serialization 설정.
 */

fun installContentNegotiation(app: Application) {
    app.install(ContentNegotiation) {
        // Lenient parsing and ignored unknown keys accept loose input; defaults are always
        // written, so responses carry every field.
        json(Json {
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
            // 값의 타입이 섞인 data (예: mapOf("userId" to 1L, "reset" to true)) 의 응답도 쓴다
            serializersModule = SerializersModule { contextual(ApiResponse::class, ApiResponseValueSerializer) }
        })
    }
}
