package io.soltemex.server.background

/**
 * 진행 리스너 — 태스크 실행 중 진행 상황을 외부에 전달하는 콜백
 */
fun interface ProgressListener {
    fun update(progress: Int, detail: String?)
}
