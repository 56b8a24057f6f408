package io.soltemex.governor

/**
 * 생성 코드 선언 분석기
 *
 * 소스 파일에서 최상위 선언(class/interface/object/enum/record/type)과 패키지를 읽어
 * [Declaration]으로 모은다. 다른 정합성 검사(중복 선언, 패키지 불일치)가 이 목록을 쓴다.
 */
object GeneratedCodeFixer {

    /**
     * 소스 파일의 선언 하나
     *
     * @property kind class, interface, object, enum, record, type 중 하나
     * @property role 스프링 역할 애노테이션(Entity, RestController, Service, Repository, Configuration 등), 없으면 null
     */
    data class Declaration(
        val name: String,
        val kind: String,
        val packageName: String,
        val path: String,
        val role: String? = null
    )

    private val packageRegex = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
    private val declRegex = Regex(
        """^[ \t]*((?:@\w+(?:\([^)]*\))?\s+)*)(?:(?:public|private|internal|protected|abstract|open|final|sealed|data|enum|annotation|inner|value|static|export|default)\s+)*(class|interface|object|record|type)\s+([A-Z]\w*)""",
        RegexOption.MULTILINE
    )
    private val roleRegex = Regex("""@(Entity|RestController|Controller|Service|Repository|Configuration|Component|Table|Document)\b""")

    /** 파일 하나의 선언 목록 (enum class는 kind "enum") */
    fun declarationsOf(file: SourceFile): List<Declaration> {
        if (!isCode(file)) return emptyList()
        val pkg = packageRegex.find(file.content)?.groupValues?.get(1) ?: ""
        return declRegex.findAll(file.content).map { m ->
            val lineStart = file.content.lastIndexOf('\n', m.range.first).let { if (it < 0) 0 else it + 1 }
            val head = file.content.substring(lineStart, m.range.first) + m.value
            val kind = if (Regex("""\benum\s+class\b""").containsMatchIn(head)) "enum" else m.groupValues[2]
            // 애노테이션이 선언 바로 위 줄들에 있는 경우도 본다
            val before = file.content.substring(0, m.range.first).takeLast(300)
            val role = roleRegex.findAll(m.groupValues[1] + before.substringAfterLast("\n\n")).lastOrNull()?.groupValues?.get(1)
            Declaration(m.groupValues[3], kind, pkg, file.path, role)
        }.toList()
    }

    /** 모든 파일의 선언 */
    fun declarationsOf(files: List<SourceFile>): List<Declaration> = files.flatMap { declarationsOf(it) }

    /** 선언을 읽을 수 있는 소스 파일인지 */
    fun isCode(file: SourceFile): Boolean =
        file.path.substringAfterLast('.', "").lowercase() in setOf("kt", "java", "ts", "tsx", "js", "scala", "groovy")

    /** 종류(class/interface/...)가 있는 선언을 가진 파일과 그 선언 */
    fun splitByKind(files: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        select(files) { it.kind in setOf("class", "interface", "object", "enum", "record") }

    /** 스프링 역할 애노테이션이 붙은 선언을 가진 파일과 그 선언 */
    fun splitByRole(files: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        select(files) { it.role != null }

    /** 테스트가 아닌 본 소스(src/main 등)의 파일과 선언 */
    fun splitBySource(files: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        select(files) { !it.path.contains("/test/") && !it.path.contains(".test.") && !it.path.contains(".spec.") }

    /** 타입 선언(class/interface/enum/record/type)을 가진 파일과 그 선언 — object는 뺀다 */
    fun splitByType(files: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        select(files) { it.kind != "object" }

    /** 조건에 맞는 선언과, 그 선언을 가진 파일 */
    internal fun select(files: List<SourceFile>, predicate: (Declaration) -> Boolean): Pair<List<SourceFile>, List<Declaration>> {
        val decls = declarationsOf(files).filter(predicate)
        val paths = decls.map { it.path }.toSet()
        return files.filter { it.path in paths } to decls
    }
}
