package io.soltemex.governor

internal class EntityFieldRenderer(
    private val fieldsMap: Map<String, Set<String>>,
    private val isMutableEntity: Boolean,
    private val fieldIndent: String,
    private val fieldKeyword: String,
) {
    fun renderField(entry: Map.Entry<String, Set<String>>): CharSequence {
        val (fieldName, references) = entry
        // The fallback is used whenever resolveFieldType returns null.
        val (type, default) = resolveFieldType(fieldName, references, fieldsMap)
            ?: fallbackFieldType(fieldName)

        // Only a mutable entity whose field type, without its nullable marker, is itself a key
        // of fieldsMap gets a lazy ManyToOne join.
        return if (isMutableEntity && fieldsMap.containsKey(type.removeSuffix("?"))) {
            // Example: field owner maps to join column owner_id.
            val joinCol = "${fieldName}_id"
            "${fieldIndent}@jakarta.persistence.ManyToOne(fetch = jakarta.persistence.FetchType.LAZY)\n" +
                    "${fieldIndent}@jakarta.persistence.JoinColumn(name = \"${joinCol}\")\n" +
                    "${fieldIndent}${fieldKeyword} $fieldName: $type = $default"
        } else {
            "${fieldIndent}${fieldKeyword} $fieldName: $type = $default"
        }
    }
}

/**
 * 필드 이름과 참조로 Kotlin 타입과 기본값을 고른다. 다른 엔티티 이름과 같으면 그 엔티티(nullable),
 * 이름 규칙(…Id, is…/has…, …At/…Date, 수량·금액)에 맞으면 그 타입, 아니면 null.
 */
private fun resolveFieldType(fieldName: String, references: Set<String>, fieldsMap: Map<String, Set<String>>): Pair<String, String>? {
    val cap = fieldName.replaceFirstChar { it.uppercase() }
    val lower = fieldName.lowercase()
    return when {
        fieldsMap.containsKey(cap) -> "$cap?" to "null"
        fieldName.endsWith("Id") || lower == "id" -> "Long?" to "null"
        Regex("^(is|has|can)[A-Z]").containsMatchIn(fieldName) || references.any { it.contains("Boolean") } -> "Boolean" to "false"
        fieldName.endsWith("At") || lower.endsWith("date") || lower.endsWith("time") -> "java.time.LocalDateTime?" to "null"
        lower.endsWith("count") || lower in setOf("quantity", "stock", "age", "page", "size", "level", "rank") -> "Int" to "0"
        lower.endsWith("price") || lower.endsWith("amount") || lower in setOf("total", "balance", "rate", "fee") -> "java.math.BigDecimal" to "java.math.BigDecimal.ZERO"
        else -> null
    }
}

/** 규칙에 맞지 않는 필드는 빈 문자열 기본값의 String */
private fun fallbackFieldType(fieldName: String): Pair<String, String> = "String" to "\"\""
