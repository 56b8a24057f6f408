package io.soltemex.governor

import kotlin.text.MatchResult

/** Upper-cases the first captured group. */
object GroupUpperCaser {
    /**
     * String.uppercase() uses the invariant locale, so the result does not depend on the JVM
     * default locale.
     */
    operator fun invoke(result: MatchResult) = result.groupValues[1].uppercase()
}
