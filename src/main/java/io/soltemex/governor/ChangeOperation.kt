package io.soltemex.governor

/**
 * 단일 파일 변경 방식
 */
enum class ChangeOperation {
    CREATE_OR_OVERWRITE,
    DELETE
}
