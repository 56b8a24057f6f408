package io.soltemex.governor

/**
 * 파일 목록을 파일 목록과 선언 목록의 쌍으로 분리
 */
object PartitionEntities {
    /**
     * Forwards the list unchanged to partitionFiles.
     */
    fun partition(tables: List<FileEntry>): Pair<List<FileEntry>, List<Declaration>> =
        partitionFiles(tables)
}

/** 엔티티(@Entity/@Table/@Document) 선언을 가진 파일과 그 선언 */
private fun partitionFiles(files: List<FileEntry>): Pair<List<FileEntry>, List<Declaration>> =
    CodeGenHelpers.selectEntities(files)
