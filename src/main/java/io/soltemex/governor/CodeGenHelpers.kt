package io.soltemex.governor

/**
 * 코드 생성 보조 — 생성된 소스 파일의 정합성 검사(IntegrityAnalyzer)
 *
 * [analyze]는 [CodeFixer]의 자동 수정을 적용하고, 선언 검사 단계(find…)로
 * 중복 선언·패키지/경로 불일치 등을 경고로 모은다.
 */
object CodeGenHelpers {

    /**
     * 소스 파일 — 경로와 내용.
     */
    data class SourceFile(val path: String, val content: String)

    /**
     * 검사 항목 하나
     *
     * @property autoFixable 자동 수정되어 파일에 반영된 항목이면 true
     */
    data class IntegrityIssue(
        val category: String,
        val location: String,
        val message: String,
        val autoFixable: Boolean
    )

    /**
     * 검사 결과 — 수정이 반영된 파일 목록(입력과 같은 경로), 항목 목록
     */
    data class IntegrityReport(
        val files: List<SourceFile>,
        val issues: List<IntegrityIssue>
    ) {
        val warnings: List<IntegrityIssue> get() = issues.filter { !it.autoFixable }
    }

    /** 경고를 내는 검사 단계와 그 분류·설명 */
    private val warningSteps: List<Triple<String, String, (List<SourceFile>) -> Pair<List<SourceFile>, List<Declaration>>>> = listOf(
        Triple("DUPLICATE_DECLARATION", "같은 패키지에 같은 이름이 두 번 선언됨") { f -> findDuplicateDeclarations(f) },
        Triple("PACKAGE_PATH_MISMATCH", "package 선언이 폴더 경로와 다름") { f -> findPackagePathMismatches(f) },
        Triple("JAVA_FILE_NAME_MISMATCH", "public 클래스 이름이 파일 이름과 다름") { f -> findJavaFileNameMismatches(f) },
        Triple("ENTITY_WITHOUT_ID", "@Entity에 @Id 필드 없음") { f -> findEntitiesWithoutId(f) },
        Triple("REPOSITORY_UNKNOWN_ENTITY", "리포지토리가 선언되지 않은 엔티티를 가리킴") { f -> findRepositoriesOfUnknownEntities(f) },
    )

    /**
     * 정합성 검사 + 자동 수정
     *
     * @param framework 알면 그 언어의 파일만 선언 검사한다 (null이면 전부)
     */
    fun analyze(sourceFiles: List<SourceFile>, framework: ProjectFramework?): IntegrityReport {
        val (fixed, applied) = CodeFixer.fixAll(sourceFiles)
        val issues = applied.map { IntegrityIssue(it.fixId, it.path, it.description, autoFixable = true) }.toMutableList()
        val checked = when (framework) {
            ProjectFramework.SPRING_BOOT_KOTLIN -> fixed.filter { it.path.endsWith(".kt") }
            ProjectFramework.SPRING_BOOT_JAVA -> fixed.filter { it.path.endsWith(".java") }
            else -> fixed
        }
        for ((category, message, step) in warningSteps) {
            val (_, decls) = step(checked)
            decls.forEach { issues += IntegrityIssue(category, "${it.path}:${it.name}", message, autoFixable = false) }
        }
        return IntegrityReport(fixed, issues)
    }

    private fun decls(files: List<SourceFile>) = GeneratedCodeFixer.declarationsOf(files)

    private fun withFiles(files: List<SourceFile>, found: List<Declaration>): Pair<List<SourceFile>, List<Declaration>> {
        val paths = found.map { it.path }.toSet()
        return files.filter { it.path in paths } to found
    }

    /** 중복 선언: 같은 패키지·이름이 두 파일 이상에 있음 */
    fun findDuplicateDeclarations(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        withFiles(sourceFiles, decls(sourceFiles).groupBy { it.packageName to it.name }.values
            .filter { group -> group.map { it.path }.distinct().size > 1 }.flatten())

    /** package 선언과 폴더 경로 불일치 (Kotlin/Java) */
    fun findPackagePathMismatches(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> =
        withFiles(sourceFiles, decls(sourceFiles).filter {
            it.packageName.isNotEmpty() && (it.path.endsWith(".kt") || it.path.endsWith(".java")) &&
                !it.path.substringBeforeLast('/').replace('\\', '/').endsWith(it.packageName.replace('.', '/'))
        }.distinctBy { it.path })

    /** Java public 클래스 이름 ≠ 파일 이름 */
    fun findJavaFileNameMismatches(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> {
        val found = sourceFiles.filter { it.path.endsWith(".java") }.flatMap { f ->
            Regex("""\bpublic\s+(?:final\s+|abstract\s+)*(?:class|interface|enum|record)\s+(\w+)""").findAll(f.content)
                .map { it.groupValues[1] }
                .filter { it != f.path.substringAfterLast('/').removeSuffix(".java") }
                .flatMap { n -> GeneratedCodeFixer.declarationsOf(f).filter { it.name == n } }.toList()
        }
        return withFiles(sourceFiles, found)
    }

    /** @Entity인데 @Id가 없는 선언 */
    fun findEntitiesWithoutId(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> {
        val noId = sourceFiles.filter { it.content.contains("@Entity") && !it.content.contains("@Id") }.map { it.path }.toSet()
        return withFiles(sourceFiles, decls(sourceFiles).filter { it.role == "Entity" && it.path in noId })
    }

    /** JpaRepository<X, …>의 X가 어디에도 선언되지 않은 리포지토리 */
    fun findRepositoriesOfUnknownEntities(sourceFiles: List<SourceFile>): Pair<List<SourceFile>, List<Declaration>> {
        val all = decls(sourceFiles)
        val names = all.map { it.name }.toSet()
        val bad = sourceFiles.filter { f ->
            Regex("""(?:Jpa|Crud)Repository<\s*(\w+)""").findAll(f.content).any { it.groupValues[1] !in names }
        }.map { it.path }.toSet()
        return withFiles(sourceFiles, all.filter { it.path in bad && it.kind == "interface" })
    }

    // ── 역할/종류별 선언 선택 ──

    private fun byRole(files: List<SourceFile>, vararg roles: String) = GeneratedCodeFixer.select(files) { it.role in roles }
    private fun byKind(files: List<SourceFile>, kind: String) = GeneratedCodeFixer.select(files) { it.kind == kind }

    /** 엔티티 */
    fun selectEntities(sourceFiles: List<SourceFile>) = byRole(sourceFiles, "Entity", "Table", "Document")
    /** 컨트롤러 */
    fun selectControllers(sourceFiles: List<SourceFile>) = byRole(sourceFiles, "RestController", "Controller")
    /** 서비스 */
    fun selectServices(sourceFiles: List<SourceFile>) = byRole(sourceFiles, "Service")
    /** 리포지토리 */
    fun selectRepositories(sourceFiles: List<SourceFile>) = byRole(sourceFiles, "Repository")
    /** 설정/컴포넌트 */
    fun selectConfigurationsAndComponents(sourceFiles: List<SourceFile>) = byRole(sourceFiles, "Configuration", "Component")
    /** 역할 없는 선언 (DTO·모델 등) */
    fun selectRoleless(sourceFiles: List<SourceFile>) = GeneratedCodeFixer.select(sourceFiles) { it.role == null }

    /** 클래스 */
    fun selectClasses(classes: List<SourceFile>) = byKind(classes, "class")
    /** 인터페이스 */
    fun selectInterfaces(classes: List<SourceFile>) = byKind(classes, "interface")
    /** object */
    fun selectObjects(classes: List<SourceFile>) = byKind(classes, "object")
    /** enum */
    fun selectEnums(classes: List<SourceFile>) = byKind(classes, "enum")
    /** record */
    fun selectRecords(classes: List<SourceFile>) = byKind(classes, "record")
    /** TypeScript type 별칭 */
    fun selectTypeAliases(classes: List<SourceFile>) = byKind(classes, "type")
    /** 이름이 Dto/Request/Response로 끝나는 선언 */
    fun selectDtos(classes: List<SourceFile>) = GeneratedCodeFixer.select(classes) { Regex("""(Dto|Request|Response)$""").containsMatchIn(it.name) }
}
