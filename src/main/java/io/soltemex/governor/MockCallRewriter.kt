/*
 * Replaces a match with a mock call on group one, e.g. Foo gives mock(Foo::class.java).
 */
package io.soltemex.governor

object MockCallRewriter : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val inner = m.groupValues[1]
        return "mock($inner::class.java)"
    }
}
