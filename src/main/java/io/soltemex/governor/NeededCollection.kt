package io.soltemex.governor

/** A collection field needed on a parent entity */
data class NeededCollection(
    val parentClass: String,
    val collectionName: String,
    val childClass: String,
    val mappedBy: String,
    val childPkg: String
)
