package io.soltemex.server.background

/**
 * 백그라운드 태스크 상태
 */
enum class TaskStatus { PENDING, RUNNING, COMPLETED, FAILED }
