package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Builds `@Value("\${key}")` from the captured key, escaping `$` so that
 * Kotlin does not read the placeholder as a string template.
 */
object ValueAnnotationWrapper {
    operator fun invoke(m: MatchResult) = "@Value(\"\\\${${m.groupValues[1]}}\")"
}
