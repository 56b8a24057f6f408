/*
 * Replaces the jakarta.annotation.Value import with Spring's
 * org.springframework.beans.factory.annotation.Value import; all other text is left unchanged.
 */
package io.soltemex.governor

object ReplaceJakartaValueImport {
    operator fun invoke(content: String): String =
        content.replace(
            "import jakarta.annotation.Value",
            "import org.springframework.beans.factory.annotation.Value",
        )
}
