package io.soltemex.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Blueprint 단계 종류 — FixAgent 가 만드는 단계(COMMAND, FILE_MKDIR, FILE_WRITE)와
 * 대화 Draft 의 jsonBlueprint 단계("llm_request", "json_schema").
 */
@Serializable
enum class BlueprintStepType {
    /** 셸 명령 (params: command, workingDir, timeoutMs) */
    COMMAND,
    /** 디렉터리 생성, 부모 포함 (params: path) */
    FILE_MKDIR,
    /** 파일 쓰기, 덮어쓰기 (params: path, content) */
    FILE_WRITE,
    /** LLM 요청 (prompt, target: {path, content} — content "@file:…"이면 path 파일의 내용) */
    @SerialName("llm_request")
    LLM_REQUEST,
    /** 앞 단계 LLM 응답의 JSON 을 schema 로 검사 (schema) */
    @SerialName("json_schema")
    JSON_SCHEMA
}
