package io.soltemex.governor

import kotlin.text.MatchResult
import kotlin.text.Regex

/** Backtick-quotes the captured function name, replacing colons with spaces and collapsing whitespace. */
object BacktickFunNameWrapper {
    /**
     * For example, "should: load   config" becomes fun `should load config`.
     */
    operator fun invoke(result: MatchResult) = "fun `${result.groupValues[1].replace(':', ' ').replace(Regex("\\s+"), " ").trim()}`"
}
