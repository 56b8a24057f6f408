package io.soltemex.governor

/**
 * 생성 코드 자동 수정기
 *
 * 알려진 구식 API/설정 패턴(jakarta @Value import, WebSecurityConfigurerAdapter, 구 jjwt API)을
 * 파일마다 검사해 해당 재작성 규칙을 적용한다. 파일 분류(split…)는 수정 대상을 고를 때 쓴다.
 */
object CodeFixer {

    /**
     * 수정 규칙 하나 — [applies]가 참인 파일에 [rewrite]를 적용한다.
     */
    data class Fix(
        val id: String,
        val description: String,
        val applies: (SourceFile) -> Boolean,
        val rewrite: (String) -> String
    )

    /** 적용된 수정 하나 */
    data class AppliedFix(val path: String, val fixId: String, val description: String)

    /** 규칙은 이 순서로 적용된다 (구 parserBuilder 이관이 setSigningKey 이관보다 먼저) */
    val fixes: List<Fix> = listOf(
        Fix("JAKARTA_VALUE_IMPORT", "jakarta.annotation.Value → Spring @Value import", { MentionsJakartaValue(it) }, { ReplaceJakartaValueImport(it) }),
        Fix("WEB_SECURITY_ADAPTER", "WebSecurityConfigurerAdapter 제거 (Spring Security 6)", { MentionsWebSecurityConfigurerAdapter(it) }, { RemoveWebSecurityAdapter(it) }),
        Fix("JJWT_PARSER_BUILDER", "Jwts.parserBuilder → Jwts.parser().verifyWith", { MentionsParserBuilder(it) }, { MigrateJwtApiCalls(it) }),
        Fix("JJWT_SET_SIGNING_KEY", "parser().setSigningKey → verifyWith().build()", { UsesSetSigningKey(it) }, { MigrateSetSigningKey(it) }),
        Fix("JJWT_PARSE_CLAIMS_JWS", "parseClaimsJws/.body → parseSignedClaims/.payload", { ContainsParseClaimsJws(it) }, { MigrateClaimsAccess(it) }),
        Fix("JJWT_SIGNATURE_ALGORITHM", "signWith(key, SignatureAlgorithm) → signWith(key)", { MentionsSignatureAlgorithm(it) }, { RemoveSignatureAlgorithmImport(it) }),
    )

    /** 모든 규칙을 적용한 파일 목록과 실제로 내용을 바꾼 수정 목록 */
    fun fixAll(files: List<SourceFile>): Pair<List<SourceFile>, List<AppliedFix>> {
        val applied = mutableListOf<AppliedFix>()
        val fixed = files.map { file ->
            var content = file.content
            for (fix in fixes) {
                if (!fix.applies(file.copy(content = content))) continue
                val rewritten = fix.rewrite(content)
                if (rewritten != content) {
                    applied += AppliedFix(file.path, fix.id, fix.description)
                    content = rewritten
                }
            }
            if (content == file.content) file else file.copy(content = content)
        }
        return fixed to applied
    }

    // ── 파일 분류: 각 split은 (조건에 맞는 파일, 나머지)로 나눈다 ──

    private fun ext(f: SourceFile) = f.path.substringAfterLast('.', "").lowercase()
    private fun name(f: SourceFile) = f.path.substringAfterLast('/')

    /** Kotlin 소스 */
    fun splitKotlin(vals: List<SourceFile>) = vals.partition { ext(it) == "kt" }
    /** Java 소스 */
    fun splitJava(vals: List<SourceFile>) = vals.partition { ext(it) == "java" }
    /** TypeScript/JavaScript 소스 */
    fun splitScripts(vals: List<SourceFile>) = vals.partition { ext(it) in setOf("ts", "tsx", "js", "jsx") }
    /** 빌드 파일 */
    fun splitBuildFiles(vals: List<SourceFile>) = vals.partition { name(it) in setOf("build.gradle.kts", "build.gradle", "settings.gradle.kts", "pom.xml", "package.json", "go.mod", "requirements.txt") }
    /** 설정 파일 */
    fun splitConfigFiles(vals: List<SourceFile>) = vals.partition { ext(it) in setOf("yml", "yaml", "properties", "env", "toml") || name(it) == "tsconfig.json" }
    /** 테스트 */
    fun splitTests(vals: List<SourceFile>) = vals.partition { it.path.contains("/test/") || name(it).contains(".test.") || name(it).contains(".spec.") }
    /** JPA 엔티티 */
    fun splitEntities(vals: List<SourceFile>) = vals.partition { it.content.contains("@Entity") }
    /** 컨트롤러 */
    fun splitControllers(vals: List<SourceFile>) = vals.partition { it.content.contains("@RestController") || it.content.contains("@Controller") }
    /** 서비스 */
    fun splitServices(vals: List<SourceFile>) = vals.partition { it.content.contains("@Service") }
    /** 리포지토리 */
    fun splitRepositories(vals: List<SourceFile>) = vals.partition { it.content.contains("@Repository") || it.content.contains("JpaRepository<") || it.content.contains("CrudRepository<") }
    /** DTO */
    fun splitDtos(vals: List<SourceFile>) = vals.partition { it.path.contains("/dto/") || Regex("""(Dto|Request|Response)\.\w+$""").containsMatchIn(name(it)) }
    /** 보안/JWT */
    fun splitSecurity(vals: List<SourceFile>) = vals.partition { it.content.contains("Jwts.") || it.content.contains("SecurityFilterChain") || name(it).contains("Security") }
    /** 프런트엔드 화면 */
    fun splitFrontendViews(vals: List<SourceFile>) = vals.partition { ext(it) in setOf("vue", "svelte", "html", "css", "scss") || (ext(it) in setOf("tsx", "jsx")) }
    /** 리소스 */
    fun splitResources(vals: List<SourceFile>) = vals.partition { it.path.contains("/resources/") }

    /** 파일마다 그 선언 목록을 붙인다 */
    fun mapDeclarations(vals: List<SourceFile>): List<Pair<SourceFile, List<Declaration>>> =
        vals.map { it to GeneratedCodeFixer.declarationsOf(it) }
}
