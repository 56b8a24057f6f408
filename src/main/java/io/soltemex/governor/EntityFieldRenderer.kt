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

        // Only a mutable entity whose field type is itself a key of fieldsMap gets a lazy
        // ManyToOne join.
        return if (isMutableEntity && fieldsMap.containsKey(type)) {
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
