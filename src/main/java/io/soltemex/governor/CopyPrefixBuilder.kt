package io.soltemex.governor

import kotlin.text.MatchResult

/** Builds the `.copy(field = ` prefix for the given id field. */
class CopyPrefixBuilder(private val info: IdInfo) {
    /**
     * This builds only the prefix, e.g. ".copy(id = ". The caller appends the value and the
     * closing parenthesis.
     */
    operator fun invoke(m: MatchResult) = ".copy(${info.fieldName} = "
}
