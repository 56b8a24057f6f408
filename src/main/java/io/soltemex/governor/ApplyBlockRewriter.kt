package io.soltemex.governor

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Converts bare `field = value` assignments to explicit `this.field = value` inside `.apply{}` blocks.
 * Sets [changed] when the block body was rewritten.
 */
class ApplyBlockRewriter(private val changed: Ref.BooleanRef) {
    operator fun invoke(result: MatchResult): CharSequence {
        val applyBody = result.groupValues[1]
        // The lookbehind skips names that follow a dot or a word character, so `a.b = ` and
        // `this.x = ` are left as they are.
        val fixed = applyBody.replace(Regex("""(?<![.\w])(\w+)\s*=(?!=)\s*""")) { m ->
            val name = m.groupValues[1]
            val before = applyBody.substring(0, m.range.first).trimEnd().lastOrNull()
            // Skip Kotlin keywords that appear before assignment, and named arguments
            if (name in listOf("val", "var", "if", "when", "return", "for", "while", "this") ||
                before == '(' || before == ','
            ) {
                m.value
            } else {
                "this.$name = "
            }
        }
        // If nothing was replaced, the original match text is returned unchanged, keeping its own
        // `.apply` spacing.
        return if (fixed != applyBody) {
            // This is never reset to false, so one shared ref records whether any call rewrote a
            // block.
            changed.element = true
            ".apply {$fixed}"
        } else {
            result.value
        }
    }
}
