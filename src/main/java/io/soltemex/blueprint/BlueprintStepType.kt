package io.soltemex.blueprint

import kotlinx.serialization.Serializable

/**
 * Blueprint 단계 종류.
 */
@Serializable
enum class BlueprintStepType {
    /** 셸 명령 (params: command, workingDir, timeoutMs) */
    COMMAND,
    /** 디렉터리 생성, 부모 포함 (params: path) */
    FILE_MKDIR,
    /** 파일 쓰기, 덮어쓰기 (params: path, content) */
    FILE_WRITE
}
