/*
 * Builds a regex replacement keeping only the first captured group as the sole signWith argument.
 */
package io.soltemex.governor

object RewriteSignWithKeyOnly {
    /**
     * Throws IndexOutOfBoundsException if the regex defines no capture group.
     */
    operator fun invoke(m: MatchResult): CharSequence =
        ".signWith(${m.groupValues[1]})"
}
