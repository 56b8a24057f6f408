package io.soltemex.governor

/** A direct @ManyToOne relation from child entity to parent entity */
data class ManyToOneRel(val childClass: String, val parentClass: String, val fieldName: String, val childPkg: String)
