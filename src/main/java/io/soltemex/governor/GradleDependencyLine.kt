package io.soltemex.governor

/**
 * 의존성 좌표를 Gradle 의존성 선언 줄로 변환 (jjwt-impl, jjwt-jackson은 runtimeOnly)
 */
object GradleDependencyLine {
    /**
     * Substring test, so any coordinate containing jjwt-impl becomes runtimeOnly; output has a
     * four-space indent.
     */
    fun toDependencyLine(d: String): String = "    ${when {
        "jjwt-impl" in d || "jjwt-jackson" in d -> "runtimeOnly"
        else -> "implementation"
    }}(\"$d\")"
}
