package io.soltemex.governor

/**
 * fields keeps order and duplicates; equality and hashing depend on that order.
 * ctorOpenIdx and ctorCloseIdx locate the primary constructor's parentheses in the file, -1 when unknown.
 */
data class EntityInfo(
    val name: String,
    val pkg: String,
    val fields: List<Pair<String, String>>,
    val file: SourceFile,
    val ctorOpenIdx: Int = -1,
    val ctorCloseIdx: Int = -1
) {
    val path: String get() = file.path
}
