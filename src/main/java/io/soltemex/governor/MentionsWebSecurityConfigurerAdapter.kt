/*
 * Reports whether a source file's content contains the text WebSecurityConfigurerAdapter anywhere.
 */
package io.soltemex.governor

object MentionsWebSecurityConfigurerAdapter {
    operator fun invoke(file: SourceFile): Boolean =
        file.content.contains("WebSecurityConfigurerAdapter")
}
