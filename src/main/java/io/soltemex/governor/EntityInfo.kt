package io.soltemex.governor

/**
 * The fields are a Set, so their order and any repeats are not kept.
 */
data class EntityInfo(
    val name: String,
    val path: String,
    val fields: Set<String>,
    val ctorOpenIdx: Int,
    val ctorCloseIdx: Int
)
