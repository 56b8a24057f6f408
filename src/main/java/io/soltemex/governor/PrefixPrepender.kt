/*
 * Prepends a fixed prefix to each string, e.g. prefix "> " turns "a" into "> a".
 */
package io.soltemex.governor

class PrefixPrepender(private val prefix: String) : (String) -> CharSequence {
    override fun invoke(l: String) = "$prefix$l"
}
