/*
 * Removes WebSecurityConfigurerAdapter from Kotlin and Java class headers and deletes its import
 * line.
 */
package io.soltemex.governor

/** rewrite: WebSecurityConfigurerAdapter 전체 제거 (import + extends + 인스턴스 참조). */
object RemoveWebSecurityAdapter {
    /**
     * The import is removed only when a newline follows it.
     */
    operator fun invoke(content: String): String = content
        .replace(": WebSecurityConfigurerAdapter()", "")
        .replace("extends WebSecurityConfigurerAdapter", "")
        .replace("import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter\n", "")
}
