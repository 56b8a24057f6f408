package io.soltemex.governor

/**
 * fields keeps order and duplicates; equality and hashing depend on that order.
 */
data class EntityInfo(val name: String, val pkg: String, val fields: List<Pair<String, String>>, val file: SourceFile)
