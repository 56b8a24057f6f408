package io.soltemex.governor

/**
 * 목록 확인을 예약한 폴더(또는 파일) 경로
 */
data class FolderInfo(
    val path: String,
    val requestedAt: Long = System.currentTimeMillis()
)
