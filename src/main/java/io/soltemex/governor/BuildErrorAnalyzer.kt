/*
 * Reads the text of a failed build or test run and turns it into a BuildErrorAnalysis using only
 * the fixed regular-expression tables held in this object. analyze runs the steps in a set order:
 * classifyFailure tags the whole output with categories, pickPrimaryCategory ranks them, and
 * parseErrorLocations pulls a path, line and symbol from each output line. mapErrorsToFiles then
 * uses those locations and categories to split the supplied source files into root-cause and
 * related maps, summarizeBuildOutput trims the log, and collectFixHints matches hint rules against
 * the output and the root-cause files. applyCodePatches rewrites file contents for a few
 * recognised API errors, and groupErrorsIntoSets splits locations into clusters; both are called
 * on their own and reuse the same declaration regexes and classifier. The object keeps no mutable
 * state between calls, and every map and set is built fresh inside the method that uses it.
 */
package io.soltemex.governor

/**
 * Build Error Analyzer — Layer 1 (분류) + Layer 2 (매핑) + Layer 3 (요약)
 *
 * LLM 없이 순수 규칙 기반으로 빌드/테스트 실패를 분석합니다.
 *
 * - Layer 1: 15+ 컴파일 에러 패턴을 ErrorCategory로 분류
 * - Layer 2: 에러 메시지에서 파일/심볼 추출 → 소스 파일 매핑
 * - Layer 3: 키워드 매칭으로 관련 줄 추출 + 노이즈 필터링
 */
object BuildErrorAnalyzer {

    // =========================================================================
    // Layer 1: 컴파일 에러 패턴 분류
    // =========================================================================

    private val compileErrorRules: List<Pair<Regex, ErrorCategory>> = listOf(
        // =====================================================================
        // COMPILE_UNRESOLVED — 미해결 참조/심볼 (Kotlin, Java, TS, PHP, Go)
        // =====================================================================
        Regex("""(?i)unresolved\s+reference""")                              to ErrorCategory.COMPILE_UNRESOLVED,
        Regex("""(?i)cannot\s+find\s+symbol""")                              to ErrorCategory.COMPILE_UNRESOLVED,
        Regex("""(?i)not\s+found[:\s]""")                                    to ErrorCategory.COMPILE_UNRESOLVED,
        Regex("""(?i)error:\s*cannot\s+access""")                            to ErrorCategory.COMPILE_UNRESOLVED,
        Regex("""(?i)does\s+not\s+have\s+a\s+member""")                      to ErrorCategory.COMPILE_UNRESOLVED,
        Regex("""TS2304""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Cannot find name
        Regex("""TS2305""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Module has no exported member
        Regex("""TS2307""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Cannot find module
        Regex("""TS2339""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Property does not exist on type
        Regex("""TS2552""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Cannot find name (did you mean?)
        Regex("""TS2694""")                                                   to ErrorCategory.COMPILE_UNRESOLVED, // TS: Namespace has no exported member
        Regex("""(?i)Class\s+["']?\w+["']?\s+not\s+found""")                 to ErrorCategory.COMPILE_UNRESOLVED, // PHP
        Regex("""(?i)Interface\s+["']?\w+["']?\s+not\s+found""")             to ErrorCategory.COMPILE_UNRESOLVED, // PHP
        Regex("""(?i)Trait\s+["']?\w+["']?\s+not\s+found""")                 to ErrorCategory.COMPILE_UNRESOLVED, // PHP
        Regex("""undefined:\s+\w+""")                                         to ErrorCategory.COMPILE_UNRESOLVED, // Go
        Regex("""(?i)imported\s+and\s+not\s+used""")                         to ErrorCategory.COMPILE_UNRESOLVED, // Go
        Regex("""(?i)declared\s+(?:and|but)\s+not\s+used""")                 to ErrorCategory.COMPILE_UNRESOLVED, // Go/TS
        Regex("""(?i)cannot\s+refer\s+to\s+unexported""")                    to ErrorCategory.COMPILE_UNRESOLVED, // Go

        // =====================================================================
        // COMPILE_TYPE_MISMATCH — 타입 불일치
        // =====================================================================
        Regex("""(?i)type\s+mismatch""")                                     to ErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("""(?i)incompatible\s+types""")                                to ErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("""(?i)required:\s*\w+.*found:\s*\w+""")                       to ErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("""(?i)is\s+not\s+assignable\s+to\s+type""")                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS
        Regex("""TS2322""")                                                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS: Type not assignable
        Regex("""TS2345""")                                                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS: Argument not assignable
        Regex("""TS2741""")                                                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS: Missing property
        Regex("""TS2739""")                                                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS: Missing required properties
        Regex("""TS2769""")                                                   to ErrorCategory.COMPILE_TYPE_MISMATCH, // TS: No overload matches

        // =====================================================================
        // COMPILE_SYNTAX — 구문 오류
        // =====================================================================
        Regex("""(?i)unexpected\s+token""")                                   to ErrorCategory.COMPILE_SYNTAX,
        Regex("""(?i)expecting\s+['"]?[)}\]>]""")                            to ErrorCategory.COMPILE_SYNTAX,
        Regex("""(?i)syntax\s+error""")                                       to ErrorCategory.COMPILE_SYNTAX,
        Regex("""TS1005""")                                                   to ErrorCategory.COMPILE_SYNTAX, // TS: Missing token
        Regex("""TS1003""")                                                   to ErrorCategory.COMPILE_SYNTAX, // TS: Expected identifier
        Regex("""TS1128""")                                                   to ErrorCategory.COMPILE_SYNTAX, // TS: Declaration expected
        Regex("""(?i)Parse\s+error:\s+syntax\s+error""")                     to ErrorCategory.COMPILE_SYNTAX, // PHP
        Regex("""(?i)Fatal\s+error:""")                                       to ErrorCategory.COMPILE_SYNTAX, // PHP

        // =====================================================================
        // DEPENDENCY — 의존성 관련
        // =====================================================================
        Regex("""(?i)cannot\s+resolve\s+dependency""")                       to ErrorCategory.DEPENDENCY,
        Regex("""(?i)artifact\s+.*\s+not\s+found""")                         to ErrorCategory.DEPENDENCY,
        Regex("""(?i)could\s+not\s+resolve""")                               to ErrorCategory.DEPENDENCY,
        Regex("""(?i)module\s+not\s+found""")                                 to ErrorCategory.DEPENDENCY, // npm
        Regex("""(?i)no\s+matching\s+version""")                              to ErrorCategory.DEPENDENCY, // npm
        Regex("""(?i)ERR!\s+code\s+E404""")                                   to ErrorCategory.DEPENDENCY, // npm
        Regex("""(?i)ERR!\s+code\s+ERESOLVE""")                               to ErrorCategory.DEPENDENCY, // npm
        Regex("""(?i)composer.*could\s+not\s+find""")                        to ErrorCategory.DEPENDENCY, // PHP
        Regex("""(?i)require.*did\s+not\s+match""")                           to ErrorCategory.DEPENDENCY, // Composer
        Regex("""(?i)go:\s+.*:\s+no\s+matching\s+versions""")               to ErrorCategory.DEPENDENCY, // Go
        Regex("""(?i)missing\s+go\.sum\s+entry""")                            to ErrorCategory.DEPENDENCY, // Go
        Regex("""(?i)inconsistent\s+vendoring""")                             to ErrorCategory.DEPENDENCY, // Go

        // =====================================================================
        // COMPILE_UNRESOLVED — Go 추가 패턴
        // =====================================================================
        Regex("""is\s+not\s+in\s+std""")                    to ErrorCategory.COMPILE_UNRESOLVED, // Go: "fmt is not in std"
        Regex("""(?i)no\s+required\s+module\s+provides""")   to ErrorCategory.COMPILE_UNRESOLVED, // Go: missing go.sum
        Regex("""(?i)could\s+not\s+import""")                 to ErrorCategory.COMPILE_UNRESOLVED, // Go: import failure

        // =====================================================================
        // TEST_ASSERTION — 테스트 assertion 실패
        // =====================================================================
        Regex("""(?i)assertion\s*error""")                                    to ErrorCategory.TEST_ASSERTION, // Java
        Regex("""(?i)assert(?:Equals|True|False|NotNull|Null|That)\s*\(""")  to ErrorCategory.TEST_ASSERTION,
        Regex("""(?i)expected:\s*<.*>\s*but\s+was:\s*<""")                   to ErrorCategory.TEST_ASSERTION, // JUnit
        Regex("""(?i)expected\s+.*\s+to\s+(?:be|equal|match)""")             to ErrorCategory.TEST_ASSERTION, // Jest/Vitest
        Regex("""(?i)expect\(received\)\.to""")                               to ErrorCategory.TEST_ASSERTION, // Jest
        Regex("""(?i)Expected:.*Received:""")                                 to ErrorCategory.TEST_ASSERTION, // Vitest
        Regex("""(?i)FAIL\s+src/""")                                          to ErrorCategory.TEST_ASSERTION, // Vitest FAIL line
        Regex("""(?i)FAILURES!\s""")                                          to ErrorCategory.TEST_ASSERTION, // PHPUnit
        Regex("""(?i)Failed\s+asserting\s+that""")                           to ErrorCategory.TEST_ASSERTION, // PHPUnit
        Regex("""---\s+FAIL:\s+""")                                            to ErrorCategory.TEST_ASSERTION, // Go test
        Regex("""FAIL\s+\S+/""")                                              to ErrorCategory.TEST_ASSERTION, // Go test package FAIL

        // =====================================================================
        // TEST_RUNTIME — 테스트 런타임 오류
        // =====================================================================
        Regex("""(?i)NullPointerException.*[Tt]est""")                        to ErrorCategory.TEST_RUNTIME,   // Java
        Regex("""(?i)setUp\s*(?:failed|error)""")                             to ErrorCategory.TEST_RUNTIME,
        Regex("""(?i)@BeforeEach.*(?:failed|error)""")                        to ErrorCategory.TEST_RUNTIME,
        Regex("""(?i)test\s+.*\s+FAILED""")                                   to ErrorCategory.TEST_RUNTIME,
        Regex("""(?i)Cannot\s+find\s+module\s+'[^']*'""")                   to ErrorCategory.TEST_RUNTIME,   // Vitest/Node
        Regex("""(?i)ReferenceError:.*is\s+not\s+defined""")                  to ErrorCategory.TEST_RUNTIME,   // Vitest/Node

        // =====================================================================
        // RUNTIME_CONFIG — 런타임 설정/DI 오류
        // =====================================================================
        Regex("""(?i)ApplicationContext\s+(?:failed|error|unable)""")         to ErrorCategory.RUNTIME_CONFIG, // Spring
        Regex("""(?i)bean\s+(?:creation|definition)\s+(?:error|exception)""") to ErrorCategory.RUNTIME_CONFIG, // Spring
        Regex("""(?i)BeanCreationException""")                                to ErrorCategory.RUNTIME_CONFIG, // Spring
        Regex("""(?i)NoSuchBeanDefinitionException""")                        to ErrorCategory.RUNTIME_CONFIG, // Spring
        Regex("""(?i)Failed\s+to\s+configure""")                             to ErrorCategory.RUNTIME_CONFIG, // Node/Nest
        Regex("""(?i)Nest\s+could\s+not\s+find""")                           to ErrorCategory.RUNTIME_CONFIG, // NestJS
        Regex("""(?i)Nest\s+can't\s+resolve\s+dependencies""")               to ErrorCategory.RUNTIME_CONFIG, // NestJS
        Regex("""(?i)Unknown\s+(?:module|element)""")                         to ErrorCategory.RUNTIME_CONFIG, // NestJS
        Regex("""(?i)Target\s+class\s+\[.*]\s+does\s+not\s+exist""")        to ErrorCategory.RUNTIME_CONFIG, // Laravel
        Regex("""(?i)ServiceProvider.*not\s+found""")                         to ErrorCategory.RUNTIME_CONFIG, // Laravel

        // =====================================================================
        // RUNTIME_DATA — 런타임 데이터 오류
        // =====================================================================
        Regex("""(?i)SQL\s+(?:syntax|error)""")                               to ErrorCategory.RUNTIME_DATA,
        Regex("""(?i)data\.sql""")                                            to ErrorCategory.RUNTIME_DATA,
        Regex("""(?i)schema\.sql""")                                          to ErrorCategory.RUNTIME_DATA,
        Regex("""(?i)migration\s+(?:failed|error)""")                         to ErrorCategory.RUNTIME_DATA,
        Regex("""(?i)Table\s+'?\w+'?\s+doesn't\s+exist""")                   to ErrorCategory.RUNTIME_DATA, // MySQL
        Regex("""(?i)Unknown\s+column""")                                     to ErrorCategory.RUNTIME_DATA, // MySQL

        // =====================================================================
        // SHELL_ERROR — 쉘/시스템 오류
        // =====================================================================
        Regex("""(?i)No\s+such\s+file\s+or\s+directory""")                  to ErrorCategory.SHELL_ERROR,
        Regex("""(?i)Permission\s+denied""")                                  to ErrorCategory.SHELL_ERROR,
        Regex("""(?i)command\s+not\s+found""")                                to ErrorCategory.SHELL_ERROR, // bash/zsh
        Regex("""(?i)cannot\s+execute\s+binary\s+file""")                    to ErrorCategory.SHELL_ERROR, // bash
        Regex("""(?i)bad\s+interpreter""")                                    to ErrorCategory.SHELL_ERROR, // bash shebang
        Regex("""(?i)not\s+recognized\s+as\s+(an\s+)?internal\s+or\s+external\s+command""") to ErrorCategory.SHELL_ERROR, // Windows
    )

    /**
     * stdout/stderr에서 에러 카테고리를 분류한다.
     *
     * 매칭된 모든 카테고리를 매칭 순서대로 반환하고, 매칭이 없으면 UNKNOWN만 반환.
     */
    fun classifyFailure(stdout: String): List<ErrorCategory> {
        // An insertion-ordered set drops repeated categories and keeps the order in which rules
        // appear in compileErrorRules, not the order of lines in the log. For example, output
        // holding both "Permission denied" and "Unresolved reference: foo" yields
        // [COMPILE_UNRESOLVED, SHELL_ERROR]. Each rule is tested against the whole text, but
        // patterns with ".*" stay within one line because no DOTALL option is set.
        val matched = linkedSetOf<ErrorCategory>()
        for ((regex, category) in compileErrorRules) {
            if (regex.containsMatchIn(stdout)) {
                matched.add(category)
            }
        }
        // The result is never empty: blank or unmatched output gives exactly [UNKNOWN], which
        // pickPrimaryCategory and groupErrorsIntoSets rely on.
        return if (matched.isEmpty()) listOf(ErrorCategory.UNKNOWN) else matched.toList()
    }

    /**
     * 주요 카테고리 선정 — 우선순위: COMPILE_UNRESOLVED > COMPILE_TYPE_MISMATCH > COMPILE_SYNTAX > DEPENDENCY > RUNTIME_CONFIG > RUNTIME_DATA > TEST_ASSERTION > TEST_RUNTIME > UNKNOWN
     */
    fun pickPrimaryCategory(categories: List<ErrorCategory>): ErrorCategory {
        // A one-element list is returned as is, even for a category absent from the priority list
        // below. An empty list would make first() throw; classifyFailure never produces one.
        if (categories.size == 1) return categories.first()
        val priority = listOf(
            ErrorCategory.COMPILE_UNRESOLVED,
            ErrorCategory.COMPILE_TYPE_MISMATCH,
            ErrorCategory.COMPILE_SYNTAX,
            ErrorCategory.DEPENDENCY,
            ErrorCategory.RUNTIME_CONFIG,
            ErrorCategory.RUNTIME_DATA,
            ErrorCategory.TEST_ASSERTION,
            ErrorCategory.TEST_RUNTIME,
            ErrorCategory.UNKNOWN,
        )
        // The first priority entry present in the input wins, regardless of input order. For
        // example, [TEST_ASSERTION, COMPILE_SYNTAX] yields COMPILE_SYNTAX. If the list has two or
        // more entries and none of them is listed here, the result is UNKNOWN.
        return priority.firstOrNull { it in categories } ?: ErrorCategory.UNKNOWN
    }

    // =========================================================================
    // Layer 2: 에러 메시지 → 파일/심볼 매핑
    // =========================================================================

    /**
     * 빌드 출력에서 에러 위치 정보를 추출합니다.
     * 같은 파일:줄 fingerprint는 한 번만 수집합니다.
     */
    fun parseErrorLocations(stdout: String): List<ErrorLocation> {
        // The seen set holds "path:line" fingerprints for the whole output, so the same location
        // reported on several lines, such as a repeated compiler pass, produces only one
        // ErrorLocation.
        val locations = mutableListOf<ErrorLocation>()
        val seen = mutableSetOf<String>()

        // Each line is tried against errorLocationRegexes in list order. A seen fingerprint does
        // not end the line; later patterns are still tried and may yield a different fingerprint
        // from the same text.
        for (line in stdout.lines()) {
            for (regex in errorLocationRegexes) {
                val match = regex.find(line) ?: continue
                val fingerprint = "${match.groupValues[1]}:${match.groupValues[2]}"
                if (fingerprint in seen) continue
                seen.add(fingerprint)

                // The two PHP patterns have only two groups, so index 3 is absent and the message
                // becomes "", which leaves symbolName null.
                val message = match.groupValues.getOrNull(3) ?: ""
                val symbolName = extractSymbolName(message)

                locations.add(ErrorLocation(
                    filePath = match.groupValues[1],
                    lineNumber = match.groupValues[2].toIntOrNull(),
                    symbolName = symbolName,
                    rawLine = line.trim(),
                ))
                // The break limits each output line to at most one location: the first pattern
                // that matches with a new fingerprint.
                break
            }
        }
        return locations
    }

    /**
     * The order matters because the first new match wins. Language-specific forms come first and
     * the generic fallback comes last. The path group is lazy but begins at the leftmost match, so
     * any text before the path on the line, such as leading spaces, becomes part of filePath.
     * Later lookups compare paths with endsWith, which tolerates such a prefix. For example,
     * "src/a.ts(3,5): error TS2304: Cannot find name 'x'." yields "src/a.ts", 3 and symbol "x".
     */
    private val errorLocationRegexes = listOf(
        Regex("""e:\s+(?:file://)?(.+?\.kt):(\d+):\d+\s+(.+)"""),          // Kotlin
        Regex("""\[ERROR]\s+(.+?\.java):\[(\d+),\d+]\s+(.+)"""),             // Java
        Regex("""(.+?\.java):(\d+):\s+error:\s+(.+)"""),                     // javac
        Regex("""(.+?\.tsx?)\((\d+),\d+\):\s+error\s+(.+)"""),                // tsc
        Regex("""(.+?\.tsx?):(\d+):\d+\s+-\s+error\s+(.+)"""),               // vitest
        Regex("""(.+?\.vue)\((\d+),\d+\):\s+error\s+(.+)"""),                // vue-tsc
        Regex("""(.+?\.vue):(\d+):\d+\s+-\s+error\s+(.+)"""),                // vite vue
        Regex("""(.+?\.svelte)\((\d+),\d+\):\s+error\s+(.+)"""),             // svelte-check
        Regex("""e:\s+(?:file://)?(.+?\.kts):(\d+):\d+\s+(.+)"""),          // Kotlin script
        // PHP
        Regex("""(.+?\.php)\s+on\s+line\s+(\d+)"""),                        // PHP general error
        Regex("""(.+?\.php):(\d+)"""),                                       // PHP short: file.php:123
        // Go
        Regex("""(.+?\.go):(\d+):\d+:\s+(.+)"""),                           // Go: file.go:10:2: message
        // Generic fallback
        Regex("""(.+?\.(?:kt|java|tsx?|kts|js|php|go)):(\d+):\s+(.+)"""),   // 일반 패턴
    )

    /** 에러 메시지에서 심볼 이름 추출 */
    private fun extractSymbolName(message: String): String? {
        // The first regex in symbolNameRegexes that matches decides the result, and only group 1
        // is returned. For "Property 'id' does not exist on type 'User'" that is "id"; the type
        // name in group 2 is ignored.
        for (regex in symbolNameRegexes) {
            val match = regex.find(message)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    /**
     * The order decides which name wins when a message fits several patterns. The Go "undefined:"
     * form drops a package qualifier: "undefined: foo.Bar" gives "Bar". The Kotlin form accepts
     * both "Unresolved reference: x" and "Unresolved reference 'x'".
     */
    private val symbolNameRegexes = listOf(
        Regex("""[Uu]nresolved\s+reference[:\s]+'?(\w+)'?"""),                                  // Kotlin
        Regex("""cannot\s+find\s+symbol.*\bsymbol:\s+\w+\s+(\w+)"""),                        // Java
        Regex("""'(\w+)'\s+is\s+not\s+defined"""),                                             // JS/TS
        Regex("""(?:class|interface|object)\s+'?(\w+)'?\s+(?:not\s+found|does\s+not\s+exist)"""),
        Regex("""Cannot\s+find\s+name\s+'(\w+)'"""),                                           // TS
        Regex("""Property\s+'(\w+)'\s+does\s+not\s+exist\s+on\s+type\s+'(\w+)'"""),          // TS
        Regex("""Module\s+'"[^"]*"'\s+has\s+no\s+exported\s+member\s+'(\w+)'"""),             // TS
        Regex("""undefined:\s+(?:\w+\.)?(\w+)"""),                                             // Go: undefined: foo.Bar → Bar
        Regex("""cannot\s+refer\s+to\s+unexported\s+name\s+\w+\.(\w+)"""),                   // Go: cannot refer to unexported
    )

    /**
     * 소스 파일 내용에서 심볼 이름으로 파일을 매핑합니다.
     *
     * 1. 파일 경로 직접 매칭 (stdout에 경로가 나오면 그대로 매칭)
     * 2. 파일명 매칭 (stdout에 OrderRepository.kt만 있으면 경로 보정)
     * 3. 확장자 뺀 파일명(대문자 시작)이 stdout에 단어로 등장하는지 매칭
     * 4. 위 방법으로 소스 파일을 찾으면, import/match/전이적 참조로 관련 파일 추가
     * 5. 테스트 파일 → 대응하는 소스 파일 자동 매핑
     * 6. config 파일 분류기반 포함
     */
    fun mapErrorsToFiles(
        stdout: String,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
        locations: List<ErrorLocation>,
        categories: List<ErrorCategory>,
    ): Pair<Map<String, String>, Map<String, String>> {
        // Both maps go from path to file content and keep insertion order. Note the return order:
        // relatedFiles comes first in the Pair, and analyze destructures it as (related, direct).
        val relatedFiles = mutableMapOf<String, String>()
        val directErrorFiles = mutableMapOf<String, String>()

        // 1. stdout에서 파일 경로 직접 매칭
        for (sf in sourceFiles) {
            val fileName = sf.path.substringAfterLast("/")
            // This is a plain substring test, so a short file name also matches inside a longer
            // one. For example, "Order.kt" is picked up when the output mentions only
            // "MyOrder.kt".
            if (stdout.contains(sf.path) || stdout.contains(fileName)) {
                directErrorFiles[sf.path] = sf.content
            }
        }

        // 2. stdout에서 파일명+확장자만 추출해서 매칭
        if (directErrorFiles.isEmpty()) {
            val pattern = Regex("""(\w+\.(?:kt|java|kts|ts|tsx|js|php|go))""")
            val extractedFileNames = pattern.findAll(stdout).map { it.value }.toSet()

            for (sf in sourceFiles) {
                val fileName = sf.path.substringAfterLast("/")
                if (fileName in extractedFileNames) {
                    directErrorFiles[sf.path] = sf.content
                }
            }
        }

        // 3. 확장자 뺀 파일명(대문자 시작)이 stdout에 단어로 등장하면 매칭
        if (directErrorFiles.isEmpty()) {
            for (sf in sourceFiles) {
                val fileName = sf.path.substringAfterLast("/")
                val nameWithoutExt = stripSourceExtension(fileName)
                if (nameWithoutExt.isNotEmpty() && nameWithoutExt[0].isUpperCase()) {
                    // Regex.escape quotes the name so that characters such as "." or "$" in a file
                    // name are matched literally inside the built pattern.
                    if (stdout.contains(Regex("""\b${Regex.escape(nameWithoutExt)}\b"""))) {
                        directErrorFiles[sf.path] = sf.content
                    }
                }
            }
        }

        // ── import/reference 기반으로 전이적 관련 파일 추가 ─────────────────

        // 0. 심볼→파일 사전 구축
        val symbolToFile = mutableMapOf<String, CodeGenHelpers.SourceFile>()
        // Builds a table from declared type name to the file that declares it, read from the file
        // text. If two files declare the same name, the later one in sourceFiles overwrites the
        // earlier. Captures of one character or starting in lower case are dropped; this also
        // drops matches of words like "class is" inside comments.
        for (sf in sourceFiles) {
            val isKotlinOrJava = sf.path.endsWith(".kt") || sf.path.endsWith(".java")
            val isTypeScript = sf.path.endsWith(".ts") || sf.path.endsWith(".tsx") || sf.path.endsWith(".js") || sf.path.endsWith(".jsx") || sf.path.endsWith(".vue") || sf.path.endsWith(".svelte")
            val isPhp = sf.path.endsWith(".php")
            val isGo = sf.path.endsWith(".go")
            if (!isKotlinOrJava && !isTypeScript && !isPhp && !isGo) continue

            // Kotlin and Java are checked first. Every other extension left at this point (.ts,
            // .tsx, .js, .jsx, .vue, .svelte) falls back to the TypeScript declaration regex.
            val pattern = when {
                isKotlinOrJava -> classDeclRegex
                isPhp -> phpClassDeclRegex
                isGo -> goTypeDeclRegex
                else -> typeDeclRegex
            }
            pattern.findAll(sf.content).forEach { match ->
                val name = match.groupValues[1]
                if (name.length > 1 && name[0].isUpperCase()) {
                    symbolToFile[name] = sf
                }
            }
        }

        // 1. 에러 위치 심볼 → symbolToFile 매핑 (import 없이 직접 선언 참조)
        for (loc in locations) {
            // Only symbols that start in upper case and are longer than one character can be
            // found, because the table above holds only such names. The declaring file is added as
            // related, never as root-cause.
            val symbol = loc.symbolName ?: continue
            val referencedFile = symbolToFile[symbol] ?: continue
            if (referencedFile.path !in directErrorFiles) {
                relatedFiles[referencedFile.path] = referencedFile.content
            }
        }

        // 2. 테스트 파일 → 대응하는 소스 파일 (이름 매칭)
        //    SeckillServiceTest.kt → SeckillService.kt
        //    AuthServiceIntegrationTest.kt → AuthService.kt
        for (errorPath in directErrorFiles.keys) {
            // Pairs a failing test with its subject by bare name. For example,
            // "AuthServiceIntegrationTest.kt" becomes "AuthServiceIntegrationTest", then
            // "AuthServiceIntegration" after removing "Test", then "AuthService" after removing
            // "Integration". For "FooTests", removeSuffix("Test") changes nothing and "Tests" is
            // then removed, giving "Foo".
            val testName = stripSourceExtension(errorPath.substringAfterLast("/"))
            if (!testName.endsWith("Test") && !testName.endsWith("Tests") && !testName.endsWith("Spec")) continue

            val baseName = testName
                .removeSuffix("Test").removeSuffix("Tests").removeSuffix("Spec")
                .removeSuffix("Integration").removeSuffix("E2E")

            for (sf in sourceFiles) {
                val sfName = stripSourceExtension(sf.path.substringAfterLast("/"))
                // The comparison uses the extension-stripped name, so both "AuthService.kt" and
                // "AuthService.ts" match "AuthService" and both are added.
                if (sfName == baseName && sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                    relatedFiles[sf.path] = sf.content
                }
            }
        }

        // 3. 이미 매핑된 파일들의 import/match 참조를 추적 (1-hop 전이 닫힘)

        // TypeScript/JavaScript import 패턴
        val importFromRegex = Regex("""import\s+\{?\s*(\w+)[\s,}].*from\s+['"]([^'"]+)['"]""")
        for (content in directErrorFiles.values) {
            for (match in importFromRegex.findAll(content)) {
                val imported = match.groupValues[1]
                val sf = symbolToFile[imported] ?: continue
                if (sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                    relatedFiles[sf.path] = sf.content
                }
            }
        }

        // Go import 패턴: internal/pkg → pkg 디렉토리의 모든 파일
        // "module/internal/analytics" → internal/analytics/handler.go 포함
        val goInternalImportRegex = Regex(""""([^"]+/internal/[^"]+)"""")
        // The regex matches any quoted string containing "/internal/", not only import lines.
        // Everything after the first "internal/" is treated as the package directory, so
        // "mod/internal/a/b" adds every file whose path contains "/internal/a/b/".
        for ((errorPath, content) in directErrorFiles) {
            if (!errorPath.endsWith(".go")) continue
            for (match in goInternalImportRegex.findAll(content)) {
                val importPath = match.groupValues[1]
                // "module/internal/analytics" → "analytics"
                val internalPkg = importPath.substringAfter("internal/")
                // 해당 패키지 디렉토리의 모든 파일을 관련 파일로 추가
                for (sf in sourceFiles) {
                    if (sf.path.contains("/internal/$internalPkg/") &&
                        sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                        relatedFiles[sf.path] = sf.content
                    }
                }
            }
        }

        // ── 빠른 경로 해석을 위한 파일명 인덱스 ──
        val fileByName = mutableMapOf<String, CodeGenHelpers.SourceFile>()
        for (sf in sourceFiles) {
            val name = sf.path.substringAfterLast("/").lowercase()
            fileByName[name] = sf
        }

        // 4. config 파일 분류기반 포함
        // 에러 카테고리에 따라 필요한 프레임워크별 config/build 파일을 자동 포함
        if (ErrorCategory.RUNTIME_DATA in categories) {
            // 프레임워크 무관: SQL 초기화 스크립트
            addFilesNamed(fileByName, relatedFiles, directErrorFiles, sourceFiles,
                "data.sql", "schema.sql", "import.sql")
        }
        // Config files are chosen by name pattern in addConfigFiles rather than through
        // fileByName, because they are matched by suffix and prefix as well as by exact name.
        if (ErrorCategory.RUNTIME_CONFIG in categories) {
            // 프레임워크별 config 파일
            addConfigFiles(relatedFiles, directErrorFiles, sourceFiles)
        }
        if (ErrorCategory.DEPENDENCY in categories) {
            // 프레임워크 무관: 빌드 도구 설정 파일
            addFilesNamed(fileByName, relatedFiles, directErrorFiles, sourceFiles,
                "build.gradle.kts", "build.gradle", "pom.xml", "package.json",
                "composer.json", "go.mod")
        }
        // Unresolved references also pull in the build files. When DEPENDENCY is present too, this
        // second call adds nothing, because addFilesNamed skips paths already in either map.
        if (ErrorCategory.COMPILE_UNRESOLVED in categories) {
            addFilesNamed(fileByName, relatedFiles, directErrorFiles, sourceFiles,
                "build.gradle.kts", "build.gradle", "pom.xml", "package.json",
                "composer.json", "go.mod")
        }
        // Every file under a model or entity style directory is added at once, so a large project
        // can contribute many related files from this step alone.
        if (ErrorCategory.COMPILE_TYPE_MISMATCH in categories) {
            // 타입 불일치 시 entity/model 파일도 관련 가능 (프레임워크 무관)
            for (sf in sourceFiles) {
                val fileName = sf.path.substringAfterLast("/")
                if ((sf.path.contains("/entity/") || sf.path.contains("/model/") ||
                            sf.path.contains("/domain/") || sf.path.contains("/entities/") ||
                            sf.path.contains("/Models/") || sf.path.contains("/models/") ||
                            fileName.endsWith(".entity.ts") || fileName.endsWith(".model.ts")) &&
                    sf.path !in relatedFiles && sf.path !in directErrorFiles
                ) {
                    relatedFiles[sf.path] = sf.content
                }
            }
        }

        // 5. Java/Kotlin: import com.pkg.ClassName → 해당 심볼이 정의된 파일
        val javaImportRegex = Regex("""^import\s+([\w.]+)\.(\w+)\s*$""", RegexOption.MULTILINE)
        for (content in directErrorFiles.values) {
            for (match in javaImportRegex.findAll(content)) {
                val imported = match.groupValues[2]
                val sf = symbolToFile[imported] ?: continue
                if (sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                    relatedFiles[sf.path] = sf.content
                }
            }
        }

        // 6. 에러 위치의 파일 경로로 직접 매핑
        // 이미 직접/관련 파일로 매핑되지 않은 경로면 sourceFiles에서 매칭되는 첫 파일을 추가
        for (loc in locations) {
            // This runs after the reference-tracing steps, so files added here as root-cause files
            // do not pull in their own imports. Paths are compared by suffix in both directions:
            // location "/work/app/src/A.kt" matches source path "src/A.kt".
            val filePath = loc.filePath ?: continue
            val alreadyMapped = directErrorFiles.keys.any { it.endsWith(filePath) || filePath.endsWith(it) }
            if (alreadyMapped) continue
            val alreadyRelated = relatedFiles.keys.any { it.endsWith(filePath) || filePath.endsWith(it) }
            if (alreadyRelated) continue

            // 파일 경로로 sourceFiles에서 매칭
            for (sf in sourceFiles) {
                // The final fallback compares file names alone, so when two source files share a
                // name, the first one in sourceFiles is taken.
                if (sf.path.endsWith(filePath) || filePath.endsWith(sf.path) ||
                    filePath.substringAfterLast("/") == sf.path.substringAfterLast("/")
                ) {
                    directErrorFiles[sf.path] = sf.content
                    break
                }
            }
        }

        return relatedFiles to directErrorFiles
    }

    /**
     * In Kotlin, "data class Order(" yields "Order" and "enum class Role" yields "Role".
     * "companion object {" gives nothing, because a word must follow the keyword. The pattern also
     * matches keywords inside comments or strings.
     */
    private val classDeclRegex = Regex("""(?:data\s+)?(?:class|interface|enum\s+class|object)\s+(\w+)""")
    // TypeScript/JavaScript: class, interface, enum, type alias
    private val typeDeclRegex = Regex("""(?:export\s+)?(?:default\s+)?(?:abstract\s+)?(?:class|interface|enum|type)\s+(\w+)""")
    // PHP: class, interface, trait, enum
    private val phpClassDeclRegex = Regex("""(?:abstract\s+)?(?:final\s+)?(?:class|interface|enum|trait)\s+(\w+)""")
    // Go: type X struct, type X interface
    private val goTypeDeclRegex = Regex("""type\s+(\w+)\s+(?:struct|interface)""")

    /** 파일명에서 모든 알려진 소스 확장자 제거 (이중 확장자 .spec.ts, .test.kt 처리) */
    private fun stripSourceExtension(fileName: String): String {
        // Each suffix is removed at most once and in this order, so stacked extensions are peeled
        // from the right. For example, "user.service.spec.ts" becomes "user.service.spec", then
        // "user.service". "A.tsx" is untouched by ".ts" and then stripped by ".tsx".
        return fileName
            .removeSuffix(".kt").removeSuffix(".java").removeSuffix(".kts")
            .removeSuffix(".ts").removeSuffix(".tsx").removeSuffix(".js")
            .removeSuffix(".jsx").removeSuffix(".vue").removeSuffix(".svelte")
            .removeSuffix(".php").removeSuffix(".go")
            .removeSuffix(".spec").removeSuffix(".test")
    }

    /** 파일명으로 소스 파일을 추가 */
    private fun addFilesNamed(
        fileByName: Map<String, CodeGenHelpers.SourceFile>,
        relatedFiles: MutableMap<String, String>,
        directErrorFiles: Map<String, String>,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
        vararg fileNames: String,
    ) {
        // Each name is tried two ways. The first is a case-insensitive lookup of one file through
        // fileByName. The second is an exact-case scan for every path ending in "/name". A
        // root-level path such as "pom.xml", which has no slash, is reachable only through the
        // lookup.
        for (name in fileNames) {
            fileByName[name.lowercase()]?.let { sf ->
                if (sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                    relatedFiles[sf.path] = sf.content
                }
            }
            // path 끝부분 매칭도 시도
            for (sf in sourceFiles) {
                if (sf.path.endsWith("/$name") && sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                    relatedFiles[sf.path] = sf.content
                }
            }
        }
    }

    /** config 관련 파일을 추가 — Spring, Node/Nest, Laravel, Go 등 지원 */
    private fun addConfigFiles(
        relatedFiles: MutableMap<String, String>,
        directErrorFiles: Map<String, String>,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
    ) {
        // Only the file name is tested, not the directory. Names ending in "Config.kt" catch files
        // like "SecurityConfig.kt", and the "application-" prefix catches profile files like
        // "application-dev.yml". Files already in either map are never moved or duplicated.
        for (sf in sourceFiles) {
            val name = sf.path.substringAfterLast("/")
            val isConfig = name.endsWith("Config.kt") || name.endsWith("Config.java") ||
                    name.endsWith(".config.ts") || name.endsWith(".config.js") ||
                    name == "application.yml" || name == "application.yaml" ||
                    name == "application.properties" || name.startsWith("application-") ||
                    name == "tsconfig.json" || name == "nest-cli.json" ||
                    name == ".env" ||
                    // Vue/Vite/Vitest config
                    name == "vite.config.ts" || name == "vite.config.js" ||
                    name == "tsconfig.app.json" || name == "tsconfig.node.json" ||
                    // Next.js
                    name == "next.config.ts" || name == "next.config.js" ||
                    // Angular
                    name == "angular.json" ||
                    // Svelte
                    name == "svelte.config.js" ||
                    // PHP/Laravel
                    name == "composer.json" || name == "phpunit.xml" ||
                    // Go
                    name == "go.mod" || name == "go.sum"
            if (isConfig && sf.path !in directErrorFiles && sf.path !in relatedFiles) {
                relatedFiles[sf.path] = sf.content
            }
        }
    }

    // =========================================================================
    // Layer 3: 매칭+필터링 기반 빌드 출력 요약
    // =========================================================================

    /**
     * 빌드 출력에서 에러 관련 줄만 추출합니다.
     * 키워드 매칭 + 노이즈 필터링 기반, LLM 불필요.
     */
    fun summarizeBuildOutput(stdout: String, maxChars: Int = 4000): String {
        // Blank or whitespace-only output returns this fixed text instead of an empty string, so
        // callers always get a non-empty summary.
        if (stdout.isBlank()) return "Build failed (no output)"

        val lines = stdout.lines()
        val matchedIndices = mutableSetOf<Int>()
        val summaryIndices = mutableSetOf<Int>()

        // Noise lines are skipped entirely: they are never counted as error or summary lines, even
        // if they contain a keyword.
        for ((i, line) in lines.withIndex()) {
            if (isNoiseLine(line)) continue

            if (matchesErrorLine(line)) {
                matchedIndices.add(i)
            }

            if (isSummaryLine(line)) {
                summaryIndices.add(i)
            }
        }

        // If no line looks like an error, the result is the last 50 non-noise lines. When these
        // are too long, the marker is followed by the final maxChars characters.
        if (matchedIndices.isEmpty()) {
            // 매칭 없으면 마지막 50줄 반환
            val tail = lines.filter { !isNoiseLine(it) }.takeLast(50).joinToString("\n")
            return if (tail.length > maxChars) "... (truncated)\n${tail.takeLast(maxChars)}" else tail
        }

        // 매칭된 줄 ± 2줄 컨텍스트 확보
        val selectedIndices = mutableSetOf<Int>()
        // Each matched line brings up to two lines on each side, within bounds and excluding
        // noise. For example, a match at index 10 selects 8 to 12. Overlapping windows merge
        // because the indices go into a set.
        for (idx in matchedIndices) {
            for (offset in -2..2) {
                val ni = idx + offset
                if (ni in lines.indices && !isNoiseLine(lines[ni])) {
                    selectedIndices.add(ni)
                }
            }
        }
        // 요약 줄 추가
        selectedIndices.addAll(summaryIndices)

        val sortedIndices = selectedIndices.sorted()
        val sb = StringBuilder()
        var lastIdx = -10

        for (idx in sortedIndices) {
            if (idx - lastIdx > 1 && lastIdx >= 0) {
                sb.appendLine("  ...")
            }
            sb.appendLine(lines[idx])
            lastIdx = idx
        }

        val result = sb.toString().trimEnd()
        // Truncation keeps the end of the text after the marker, so the returned string can exceed
        // maxChars by the length of the marker. For example, 5000 characters with the default 4000
        // become the marker plus the last 4000.
        return if (result.length > maxChars) "... (truncated)\n${result.takeLast(maxChars)}" else result
    }

    /** 에러 키워드 매칭 */
    private fun matchesErrorLine(line: String): Boolean {
        // Any single keyword counts as a match. The word-boundary patterns accept "error:" or
        // "error " but not "errors", and "Exception" matches anywhere on the line, including
        // stack-trace lines.
        return errorLineRegexes.any { it.containsMatchIn(line) }
    }

    /** 노이즈 줄 필터링 */
    private fun isNoiseLine(line: String): Boolean {
        // The line is trimmed before testing, so the "^" anchors in noiseLineRegexes apply after
        // leading whitespace; "   > Task :compileKotlin" counts as noise.
        return noiseLineRegexes.any { it.containsMatchIn(line.trim()) }
    }

    /** 요약 줄 감지 */
    private fun isSummaryLine(line: String): Boolean {
        // This is tested on the raw, untrimmed line. Lines such as "BUILD SUCCESSFUL in 3s" or "3
        // errors" qualify.
        return summaryLineRegexes.any { it.containsMatchIn(line) }
    }

    // ── 정규식 정의 ──

    private val errorLineRegexes = listOf(
        Regex("""(?i)^e:\s"""),                         // Kotlin compiler
        Regex("""(?i)\bERROR\b"""),                     // uppercase ERROR (gradle)
        Regex("""(?i)\berror[:\s]"""),                  // lowercase error
        Regex("""(?i)\bFAILED\b"""),
        Regex("""(?i)\bfailure\b"""),
        Regex("""(?i)Exception"""),
        Regex("""(?i)COMPILATION\s+ERROR"""),           // Maven ERROR
        Regex("""(?i)BUILD\s+FAILED"""),                 // Gradle build failure
    )

    /**
     * The blank-line pattern also treats empty lines and lines made only of ">" and whitespace as
     * noise, so they never appear in a summary or a context window.
     */
    private val noiseLineRegexes = listOf(
        Regex("""(?i)^Downloading\s"""),
        Regex("""(?i)^Download\s"""),
        Regex("""(?i)^\s*>\s*Task\s"""),
        Regex("""(?i)^[>\s]*$"""),
        Regex("""(?i)^\d+%\s"""),                       // progress %
        Regex("""(?i)^\.+$"""),                          // dots only
    )

    /**
     * The pattern "\d+\s+(?:error|warning)" also matches plural forms, because only the prefix has
     * to match: "2 warnings" qualifies.
     */
    private val summaryLineRegexes = listOf(
        Regex("""(?i)\d+\s+actionable\s+task"""),
        Regex("""(?i)BUILD\s+(SUCCESSFUL|FAILED)"""),
        Regex("""(?i)\d+\s+tests?\s+completed"""),
        Regex("""(?i)\d+\s+(?:error|warning)"""),
    )

    // =========================================================================
    // Fix Hint Generation — 프레임워크/라이브러리 특화 수정 힌트
    // =========================================================================

    /**
     * 에러 메시지 + 소스 코드에서 구체적인 수정 힌트를 생성합니다.
     * LLM 없이 규칙 기반으로 판단.
     */
    private fun collectFixHints(
        stdout: String,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
        directErrorFiles: Map<String, String>,
    ): List<String> {
        // Hints are collected in the order of fixHintRules, and several can fire for one output.
        // The content filter runs against all root-cause files joined into one text, so a
        // file-gated rule cannot fire when directErrorFiles is empty.
        val hints = mutableListOf<String>()

        val allContent = directErrorFiles.values.joinToString("\n")

        for (rule in fixHintRules) {
            if (rule.errorPattern.containsMatchIn(stdout)) {
                // fileContentPattern이 있으면 파일 내용에도 체크
                if (rule.fileContentPattern != null) {
                    if (rule.fileContentPattern.containsMatchIn(allContent)) {
                        hints.add(rule.hint)
                    }
                } else {
                    hints.add(rule.hint)
                }
            }
        }

        return hints
    }

    /**
     * errorPattern is always tested against the build output. fileContentPattern, when set, must
     * also match the joined root-cause file contents. hint is returned verbatim.
     */
    private data class FixHintRule(
        val errorPattern: Regex,
        val fileContentPattern: Regex? = null,
        val hint: String,
    )

    /**
     * Each rule contributes its fixed hint text when it matches. One output can trigger several
     * rules; for example, a line matching "unresolved ... parseClaimsJws" fires only the second
     * rule, while one naming setSigningKey also needs "Jwts.parser().setSigningKey" in a
     * root-cause file.
     */
    private val fixHintRules = listOf(
        // ── JJWT 0.12.x parserBuilder → parser() ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*parserBuilder"""),
            hint = """JJWT 0.12.x API 변경: `Jwts.parserBuilder()` 제거됨.
올바른 코드:
```kotlin
// 검증
Jwts.parser().verifyWith(signingKey()).build().parseSignedClaims(token)
// subject 추출
.parseSignedClaims(token).payload.subject
// claim 추출
.parseSignedClaims(token).payload["role"]
```""",
        ),

        // ── JJWT body → payload ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*parseClaimsJws"""),
            hint = """JJWT 0.12.x API 변경: `parseClaimsJws()` 제거됨 → `parseSignedClaims()` 사용.
`.body` → `.payload`로 변경.""",
        ),

        // ── JJWT setSigningKey → verifyWith ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*(parseSignedClaims|setSigningKey)"""),
            fileContentPattern = Regex("""Jwts\.parser\(\)\.setSigningKey"""),
            hint = """JJWT 0.12.x API 변경: `setSigningKey()` 제거됨.
올바른 코드:
```kotlin
Jwts.parser().verifyWith(signingKey()).build().parseSignedClaims(token)
```
`Jwts.parser().setSigningKey(key).parseXxx()` 형태는 0.12.x에서 작동하지 않음.""",
        ),

        // ── JJWT SignatureAlgorithm ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*SignatureAlgorithm"""),
            hint = """JJWT 0.12.x API 변경: `SignatureAlgorithm` enum 제거됨.
`signWith(key, SignatureAlgorithm.HS256)` → `signWith(key)`로 변경.
import 문도 제거할 것.""",
        ),

        // ── @Value from jakarta ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*reference.*Value"""),
            fileContentPattern = Regex("""jakarta\.annotation\.Value"""),
            hint = """@Value import 오류: `jakarta.annotation.Value`는 존재하지 않음.
올바른 import: `org.springframework.beans.factory.annotation.Value`""",
        ),

        // ── Spring Security 6.x API ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*(?:antMatchers|mvcMatchers|authorizeRequests)"""),
            hint = """Spring Security 6.x API 변경:
- `antMatchers()` → `requestMatchers()`
- `authorizeRequests()` → `authorizeHttpRequests()`
- `.access("hasRole('ADMIN')")` → `.hasRole("ADMIN")`""",
        ),

        // ── data class 필수 파라미터 누락 ──
        FixHintRule(
            errorPattern = Regex("""(?i)no value passed for parameter"""),
            hint = """data class 생성자 또는 copy() 호출에서 필수 파라미터가 빠져있음.
해당 data class의 생성자를 확인하고 모든 필수 파라미터를 전달하라.
기본값이 없는 파라미터는 반드시 명시해야 한다.""",
        ),
    )

    // =========================================================================
    // Helper: 카테고리에서 핵심 에러 줄만 추출
    // =========================================================================

    /** 현재는 입력을 그대로 반환 */
    fun extractKeyErrorLines(stdout: String, pattern: Regex): String {
        return stdout
    }

    // =========================================================================
    // Code Patch Application — 확정적 코드 패치
    // =========================================================================

    /**
     * 에러 패턴이 명확한 경우 LLM 없이 확정적으로 코드를 패치합니다.
     * 패치된 파일 목록을 반환합니다.
     */
    fun applyCodePatches(
        stdout: String,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
    ): List<CodeGenHelpers.SourceFile> {
        // The map is keyed by path, so when both the package.json step and a later rule touch the
        // same file, the later result builds on the earlier one and only one entry is returned per
        // file.
        val patched = mutableMapOf<String, CodeGenHelpers.SourceFile>()

        // TS2307: Cannot find module 'X' → package.json dependencies 자동 추가
        val missingModuleRegex = Regex("""TS2307.*Cannot find module '(@?[a-zA-Z0-9_./-]+)'""")
        // Module names are cut down to the package name. "@nestjs/config/dist" becomes
        // "@nestjs/config", "lodash/fp" becomes "lodash", and relative specifiers like "./util"
        // are dropped. distinct() removes repeats across several error lines.
        val missingModules = missingModuleRegex.findAll(stdout)
            .map { it.groupValues[1] }
            .filter { it.startsWith("@") || !it.startsWith(".") }
            .map { if (it.startsWith("@")) it.split("/").take(2).joinToString("/") else it.split("/").first() }
            .distinct()
            .toList()

        if (missingModules.isNotEmpty()) {
            // Only the first file in sourceFiles whose path ends in "package.json" is edited, even
            // when several exist.
            val pkgJson = sourceFiles.firstOrNull { it.path.endsWith("package.json") }
            if (pkgJson != null) {
                var content = pkgJson.content
                for (mod in missingModules) {
                    // A module that appears quoted anywhere in the file, in any section, is
                    // skipped.
                    if (content.contains("\"$mod\"")) continue
                    // 버전 추론
                    val version = npmPackageVersions[mod] ?: "latest"
                    // dependencies 섹션 시작 직후에 삽입
                    val depsRegex = """"dependencies"\s*:\s*\{""".toRegex()
                    val depsMatch = depsRegex.find(content)
                    if (depsMatch != null) {
                        // The new entry goes directly after the opening brace. dependencyEntry
                        // adds a trailing comma only when other entries follow. For example,
                        // "dependencies": {} becomes an object holding "rxjs": "^7.8.1" with no
                        // comma.
                        val insertPos = depsMatch.range.last + 1
                        val insert = dependencyEntry(content, insertPos, mod, version)
                        content = content.replaceRange(insertPos, insertPos, insert)
                    }
                    // @types/ 패키지도 devDependencies에 추가
                    if (mod.startsWith("@types/")) {
                        val devRegex = """"devDependencies"\s*:\s*\{""".toRegex()
                        val devMatch = devRegex.find(content)
                        if (devMatch != null) {
                            val insertPos = devMatch.range.last + 1
                            content = content.replaceRange(insertPos, insertPos, dependencyEntry(content, insertPos, mod, version))
                        }
                    }
                }
                // The file is recorded only if its text actually changed, so an output with only
                // already-listed modules returns nothing for package.json.
                if (content != pkgJson.content) {
                    patched[pkgJson.path] = CodeGenHelpers.SourceFile(pkgJson.path, content)
                }
            }
        }

        // A rule fires only when its pattern matches the output and its predicate accepts the
        // file. The first patch call on the original text only tests for a change. The stored text
        // is the rule applied to any earlier patched version, so several rules can stack on the
        // same file in list order.
        for (rule in codePatchRules) {
            if (!rule.errorPattern.containsMatchIn(stdout)) continue

            for (file in sourceFiles) {
                if (!rule.filePredicate(file)) continue

                val content = file.content
                val newContent = rule.patch(content)

                if (newContent != content) {
                    val existingPatch = patched[file.path]
                    val baseContent = existingPatch?.content ?: content
                    patched[file.path] = CodeGenHelpers.SourceFile(
                        path = file.path,
                        content = rule.patch(baseContent),
                    )
                }
            }
        }

        return patched.values.toList()
    }

    /** `{` 바로 뒤에 넣을 의존성 항목 — 빈 객체면 뒤따르는 쉼표 없이 */
    private fun dependencyEntry(content: String, insertPos: Int, mod: String, version: String): String {
        // The test looks past whitespace after the brace: a "}" there means the object is empty,
        // so no comma is needed.
        val isEmptyObject = content.substring(insertPos).trimStart().startsWith("}")
        return if (isEmptyObject) "\n    \"$mod\": \"$version\"" else "\n    \"$mod\": \"$version\","
    }

    /** `prefix`로 시작하는 호출을 괄호 깊이를 따라 끝까지 찾아 `replacement`로 바꾼다 */
    private fun replaceCall(src: String, prefix: String, replacement: String): String {
        // Each call from prefix through its matching closing parenthesis is replaced as a whole.
        // For example, "Jwts.parser().setSigningKey(key(a)).build()" becomes
        // "Jwts.parser().verifyWith(signingKey()).build()". Parentheses inside string literals are
        // counted like any others.
        val sb = StringBuilder()
        var i = 0
        while (true) {
            val start = src.indexOf(prefix, i)
            if (start < 0) break
            // Depth starts at 1 because the prefix is expected to end with the opening "(".
            var depth = 1
            var j = start + prefix.length
            while (j < src.length && depth > 0) {
                if (src[j] == '(') depth++ else if (src[j] == ')') depth--
                j++
            }
            // If the call never closes, the loop stops and the rest of the source, from i onward,
            // is copied unchanged below.
            if (depth != 0) break
            sb.append(src, i, start).append(replacement)
            // Scanning resumes just after the closing parenthesis, so a nested occurrence of
            // prefix inside a replaced call is not visited again.
            i = j
        }
        return sb.append(src, i, src.length).toString()
    }

    /**
     * errorPattern gates the rule on the build output, filePredicate picks the files it may touch,
     * and patch maps old content to new content. A patch that returns its input leaves the file
     * unpatched.
     */
    private data class CodePatchRule(
        val errorPattern: Regex,
        val filePredicate: (CodeGenHelpers.SourceFile) -> Boolean,
        val patch: (String) -> String,
    )

    /**
     * The rules run in list order over the text produced so far. The first rule replaces the whole
     * setSigningKey call, argument included, with a fixed verifyWith(signingKey()); the third
     * keeps the argument. The third also inserts build() after a verifyWith call, with up to two
     * nested parenthesis levels, when parseSignedClaims follows. For example,
     * "parser().verifyWith(key).parseSignedClaims(t)" becomes
     * "parser().verifyWith(key).build().parseSignedClaims(t)".
     */
    private val codePatchRules = listOf(
        // JJWT parserBuilder → parser()
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*parserBuilder"""),
            filePredicate = { it.content.contains("parserBuilder") },
            patch = { content ->
                var result = content
                // Jwts.parserBuilder() → Jwts.parser()
                result = Regex("""Jwts\.parserBuilder\(\)""").replace(result, "Jwts.parser()")
                // .setSigningKey(xxx) → .verifyWith(signingKey())
                result = replaceCall(result, ".setSigningKey(", ".verifyWith(signingKey())")
                result
            },
        ),

        // JJWT parseClaimsJws → parseSignedClaims + body → payload
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*parseClaimsJws"""),
            filePredicate = { it.content.contains("parseClaimsJws") },
            patch = { content ->
                var result = content
                // .parseClaimsJws(token) → .parseSignedClaims(token)
                result = Regex("""\.parseClaimsJws\(""").replace(result, ".parseSignedClaims(")
                // .body.subject → .payload.subject (and .body[" pattern)
                result = result.replace(".body.subject", ".payload.subject")
                result = result.replace(".body.get(", ".payload.get(")
                result = result.replace(".body[", ".payload[")
                result
            },
        ),

        // JJWT setSigningKey → verifyWith
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*(parseSignedClaims|setSigningKey)"""),
            filePredicate = { it.content.contains("setSigningKey") || it.content.contains("Keys.hmacShaKeyFor") },
            patch = { content ->
                var result = content
                // .setSigningKey(key) → .verifyWith(key)
                result = result.replace(".setSigningKey(", ".verifyWith(")
                // signWith(key, SignatureAlgorithm.HS256) → signWith(key)
                result = Regex(""",\s*SignatureAlgorithm\.\w+\)""").replace(result, ")")
                // parseClaimsJws → parseSignedClaims
                result = result.replace(".parseClaimsJws(", ".parseSignedClaims(")
                result = Regex("""(\.verifyWith\((?:[^()]|\((?:[^()]|\([^()]*\))*\))*\))(\s*)\.parseSignedClaims\(""").replace(result, "$1.build()$2.parseSignedClaims(")
                result = result.replace(".body.subject", ".payload.subject")
                result = result.replace(".body.get(", ".payload.get(")
                result = result.replace(".body[", ".payload[")
                result
            },
        ),

        // JJWT SignatureAlgorithm import 제거
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*SignatureAlgorithm"""),
            filePredicate = { it.content.contains("SignatureAlgorithm") },
            patch = { content ->
                var result = content
                // import io.jsonwebtoken.SignatureAlgorithm 삭제
                result = Regex("""import\s+io\.jsonwebtoken\.SignatureAlgorithm\s*\n""").replace(result, "")
                // signWith(key, SignatureAlgorithm.XXX) → signWith(key)
                result = Regex(""",\s*SignatureAlgorithm\.\w+\)""").replace(result, ")")
                result
            },
        ),

        // @Value from jakarta → org.springframework
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*reference.*Value"""),
            filePredicate = { it.content.contains("jakarta.annotation.Value") },
            patch = { content ->
                content.replace(
                    "import jakarta.annotation.Value",
                    "import org.springframework.beans.factory.annotation.Value",
                )
            },
        ),

        // WebSecurityConfigurerAdapter 제거 → Spring Security 6.x 패턴
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*WebSecurityConfigurerAdapter"""),
            filePredicate = { it.content.let { c -> "WebSecurityConfigurerAdapter" in c || "EnableWebSecurity" in c } },
            patch = { content ->
                var result = content
                // 1. import 제거
                result = result.replace("import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter\n", "")
                // 2. class 선언 변경
                result = result.replace(": WebSecurityConfigurerAdapter() {", "{")
                // 3. @Bean override fun authenticationManagerBean() 제거
                //    단순 패턴 매칭 (중괄호 깊이 추적)
                val beanStart = result.indexOf("@Bean\n    override fun authenticationManagerBean()")
                if (beanStart >= 0) {
                    // Starting at the @Bean marker, the scan counts braces. The first "{" marks
                    // the body as started, and the "}" that brings depth back to zero ends it. If
                    // no brace follows, endIdx stays at beanStart and the text is left as it was.
                    // Braces inside strings or comments are counted too.
                    var braceDepth = 0
                    var started = false
                    var endIdx = beanStart
                    for (i in beanStart until result.length) {
                        if (result[i] == '{') { braceDepth++; started = true }
                        if (result[i] == '}') { braceDepth-- }
                        if (started && braceDepth == 0) { endIdx = i + 1; break }
                    }
                    // Removes the annotation and method, then strips newlines directly after the
                    // removed block so that no empty line is left in its place.
                    result = result.substring(0, beanStart) + result.substring(endIdx).trimStart('\n')
                }
                result
            },
        ),

        // TS2307: 누락 모듈 (package.json 의존성 추가는 applyCodePatches 앞부분에서 처리)
        CodePatchRule(
            errorPattern = Regex("""TS2307.*Cannot find module '(@?[a-zA-Z0-9_./-]+)'"""),
            filePredicate = { it.path.endsWith("package.json") },
            patch = { content -> content },
        ),
    )

    /** 알려진 npm 패키지 버전 매핑 (프로젝트마다 다를 수 있으나 안전한 기본값) */
    private val npmPackageVersions = mapOf(
        // NestJS ecosystem
        "@nestjs/config" to "^3.2.0",
        "@nestjs/common" to "^10.0.0",
        "@nestjs/core" to "^10.0.0",
        "@nestjs/jwt" to "^10.2.0",
        "@nestjs/passport" to "^10.0.3",
        "@nestjs/platform-express" to "^10.0.0",
        "@nestjs/typeorm" to "^10.0.2",
        "@nestjs/mapped-types" to "^2.0.5",
        "@nestjs/cli" to "^10.0.0",
        // Auth
        "bcryptjs" to "^2.4.3",
        "@types/bcryptjs" to "^2.4.6",
        "bcrypt" to "^5.1.0",
        "@types/bcrypt" to "^5.0.0",
        // Validation
        "class-validator" to "^0.14.1",
        "class-transformer" to "^0.5.1",
        // ORM
        "typeorm" to "^0.3.20",
        "sqlite3" to "^5.1.7",
        // Passport
        "passport" to "^0.7.0",
        "passport-jwt" to "^4.0.1",
        "@types/passport-jwt" to "^3.0.8",
        // Utilities
        "reflect-metadata" to "^0.2.1",
        "rxjs" to "^7.8.1",
        "jsonwebtoken" to "^9.0.2",
        "@types/jsonwebtoken" to "^9.0.5",
        // Prisma
        "@prisma/client" to "^5.10.2",
        "prisma" to "^5.10.2",
        // Express (alternative)
        "express" to "^4.18.2",
        "@types/express" to "^4.17.21",
    )

    // =========================================================================
    // Error Set Grouping — 연관 에러를 하나의 수정 단위로 묶기
    // =========================================================================

    /**
     * ErrorLocation 목록을 파일 단위로 그룹화합니다.
     * 그룹들의 참조 파일 집합이 서로 겹치면 cross-file 관계로 보고 전체를 1개 클러스터로 묶고,
     * 겹치지 않으면 파일 그룹마다 별도 클러스터를 만듭니다 (순서 보존).
     */
    fun groupErrorsIntoSets(
        locations: List<ErrorLocation>,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
        categories: List<ErrorCategory>,
    ): List<ErrorCluster> {
        // With zero or one location there is nothing to split: one cluster carries every category,
        // and for empty input it holds no locations.
        if (locations.size < 2) {
            return listOf(ErrorCluster(categories, locations))
        }

        // 1. 파일 단위로 에러 그룹화
        val fileGroups = mutableMapOf<String, MutableList<ErrorLocation>>()
        for (loc in locations) {
            // Locations without a path share the "__unknown__" group. That key is only a grouping
            // label and never enters the reference sets below.
            val key = loc.filePath ?: "__unknown__"
            fileGroups.getOrPut(key) { mutableListOf() }.add(loc)
        }

        // 파일이 1개 이하면 분할 불필요
        if (fileGroups.size < 2) {
            return listOf(ErrorCluster(categories, locations))
        }

        // 2. 심볼→파일 매핑 구축 (cross-file 관계 감지용)
        val symbolToFile = mutableMapOf<String, String>()
        for (sf in sourceFiles) {
            val isKotlinOrJava = sf.path.endsWith(".kt") || sf.path.endsWith(".java")
            val isTypeScript = sf.path.endsWith(".ts") || sf.path.endsWith(".tsx") || sf.path.endsWith(".js") || sf.path.endsWith(".jsx") || sf.path.endsWith(".vue") || sf.path.endsWith(".svelte")
            val isPhp = sf.path.endsWith(".php")
            val isGo = sf.path.endsWith(".go")
            if (!isKotlinOrJava && !isTypeScript && !isPhp && !isGo) continue
            val pattern = when {
                isKotlinOrJava -> classDeclRegex
                isPhp -> phpClassDeclRegex
                isGo -> goTypeDeclRegex
                else -> typeDeclRegex
            }
            pattern.findAll(sf.content).forEach { m ->
                val name = m.groupValues[1]
                if (name.length > 1 && name[0].isUpperCase()) {
                    symbolToFile[name] = sf.path
                }
            }
        }

        // 3. 각 파일 그룹이 참조하는 파일 집합 (에러 파일 자체 + 에러 심볼이 선언된 파일)
        val groupRefs = fileGroups.map { (_, errs) ->
            val refs = mutableSetOf<String>()
            for (loc in errs) {
                loc.filePath?.let { refs.add(it) }
                val symbol = loc.symbolName ?: continue
                symbolToFile[symbol]?.let { refs.add(it) }
            }
            errs to refs
        }

        // 4. 두 그룹의 참조 집합이 겹치면 cross-file 관계 → 전부 1개 클러스터
        for (i in 0 until groupRefs.size) {
            for (j in i + 1 until groupRefs.size) {
                if ((groupRefs[i].second intersect groupRefs[j].second).isNotEmpty()) {
                    return listOf(ErrorCluster(categories, locations))
                }
            }
        }

        // 5. cross-file 관계 없음 → 파일 그룹별 클러스터 (독립적 에러)
        return groupRefs.map { (clusterErrors, _) ->
            // 클러스터의 에러에서 관련 카테고리 추출
            val clusterErrorText = clusterErrors.joinToString("\n") { it.rawLine ?: "" }
            // Each cluster is reclassified from its own raw lines, with UNKNOWN removed; if
            // nothing remains, the overall categories are used. For example, a cluster holding
            // only "e: A.kt:3:1 Type mismatch" gets [COMPILE_TYPE_MISMATCH].
            val clusterCategories = classifyFailure(clusterErrorText).filter { it != ErrorCategory.UNKNOWN }.ifEmpty { categories }
            ErrorCluster(clusterCategories, clusterErrors)
        }
    }

    // =========================================================================
    // 통합 분석 진입점
    // =========================================================================

    /**
     * 빌드/테스트 stdout을 종합 분석하여 BuildErrorAnalysis를 반환합니다.
     */
    fun analyze(
        stdout: String,
        sourceFiles: List<CodeGenHelpers.SourceFile>,
    ): BuildErrorAnalysis {
        val categories = classifyFailure(stdout)
        val primaryCategory = pickPrimaryCategory(categories)
        // Locations must exist before file mapping, because mapErrorsToFiles uses their symbols
        // and paths for steps 1 and 6.
        val errorLocations = parseErrorLocations(stdout)
        // The Pair holds relatedFiles first and directErrorFiles second, so swapping these names
        // here would swap rootCauseFiles and mentionedFiles in the result.
        val (related, direct) = mapErrorsToFiles(stdout, sourceFiles, errorLocations, categories)
        val summary = summarizeBuildOutput(stdout)
        // Hints whose rule carries a file-content pattern are checked only against the root-cause
        // files, not against related files or every source file.
        val fixHints = collectFixHints(stdout, sourceFiles, direct)

        // Related files are exposed as mentionedFiles and root-cause files as rootCauseFiles. The
        // summary uses the default 4000-character limit.
        return BuildErrorAnalysis(
            categories = categories,
            primary = primaryCategory,
            errorLocations = errorLocations,
            mentionedFiles = related,
            rootCauseFiles = direct,
            refinedOutput = summary,
            autoFixHints = fixHints,
        )
    }
}
