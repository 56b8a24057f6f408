package io.soltemex.governor

/**
 * Each property loads its text through PromptLoader once, on first read. Kotlin's default lazy is
 * synchronized, so concurrent first reads share one load, and prompts that are never read are
 * never fetched.
 */
object GovernorPrompt {
    /**
     * rules-build-commands — 빌드/실행 명령어 + Gate 체크리스트
     */
    val RULES_BUILD_COMMANDS: String by lazy {
        // A failing getPrompt call surfaces at the first read of the property, not when the object
        // is initialized. An exception leaves the lazy value unset, so the next read calls
        // getPrompt again.
        PromptLoader.getPrompt("rules-build-commands")
    }

    /**
     * rules-composer — 규칙 조합 우선순위/제한/기본 규칙
     */
    val RULES_COMPOSER: String by lazy {
        PromptLoader.getPrompt("rules-composer")
    }

    /**
     * rules-consistency — 코드 일관성 규칙
     */
    val RULES_CONSISTENCY: String by lazy {
        PromptLoader.getPrompt("rules-consistency")
    }

    /**
     * rules-controller — 컨트롤러 설계, HTTP/DTO/응답 포맷/버전 API
     */
    val RULES_CONTROLLER: String by lazy {
        PromptLoader.getPrompt("rules-controller")
    }

    /**
     * rules-core — 코어 코딩 원칙
     */
    val RULES_CORE: String by lazy {
        PromptLoader.getPrompt("rules-core")
    }

    /**
     * rules-data-init — 데이터/초기화 구조
     */
    val RULES_DATA_INIT: String by lazy {
        PromptLoader.getPrompt("rules-data-init")
    }

    /**
     * rules-express-ts — Express.js + TypeScript REST API 규칙
     */
    val RULES_EXPRESS_TS: String by lazy {
        PromptLoader.getPrompt("rules-express-ts")
    }

    /**
     * rules-go — Go 프로젝트 규칙
     */
    val RULES_GO: String by lazy {
        PromptLoader.getPrompt("rules-go")
    }

    /**
     * rules-go-build — Go 빌드/실행 명령어
     */
    val RULES_GO_BUILD: String by lazy {
        PromptLoader.getPrompt("rules-go-build")
    }

    /**
     * rules-gradle — Gradle 프로젝트 규칙
     */
    val RULES_GRADLE: String by lazy {
        PromptLoader.getPrompt("rules-gradle")
    }

    /**
     * rules-gradle-java — build.gradle 템플릿 (Java)
     */
    val RULES_GRADLE_JAVA: String by lazy {
        PromptLoader.getPrompt("rules-gradle-java")
    }

    /**
     * rules-gradle-kotlin — build.gradle 템플릿 (Kotlin)
     */
    val RULES_GRADLE_KOTLIN: String by lazy {
        PromptLoader.getPrompt("rules-gradle-kotlin")
    }

    /**
     * rules-kotlin-jpa — Kotlin + Spring Boot + JPA(Hibernate) 규칙
     */
    val RULES_KOTLIN_JPA: String by lazy {
        PromptLoader.getPrompt("rules-kotlin-jpa")
    }

    /**
     * rules-laravel — Laravel (PHP) REST API 규칙
     */
    val RULES_LARAVEL: String by lazy {
        PromptLoader.getPrompt("rules-laravel")
    }

    /**
     * rules-nestjs — NestJS + TypeScript 규칙
     */
    val RULES_NESTJS: String by lazy {
        PromptLoader.getPrompt("rules-nestjs")
    }

    /**
     * rules-nextjs — Next.js + TypeScript 규칙
     */
    val RULES_NEXTJS: String by lazy {
        PromptLoader.getPrompt("rules-nextjs")
    }

    /**
     * rules-npm — npm 프로젝트 규칙
     */
    val RULES_NPM: String by lazy {
        PromptLoader.getPrompt("rules-npm")
    }

    /**
     * rules-npm-frontend — NPM 프론트엔드 규칙
     */
    val RULES_NPM_FRONTEND: String by lazy {
        PromptLoader.getPrompt("rules-npm-frontend")
    }

    /**
     * rules-production-quality — Production-grade EXECUTE outputs
     */
    val RULES_PRODUCTION_QUALITY: String by lazy {
        PromptLoader.getPrompt("rules-production-quality")
    }

    /**
     * rules-react — React 프로젝트 규칙
     */
    val RULES_REACT: String by lazy {
        PromptLoader.getPrompt("rules-react")
    }

    /**
     * rules-security — OWASP Top 10 코드 생성 보안 가이드
     */
    val RULES_SECURITY: String by lazy {
        PromptLoader.getPrompt("rules-security")
    }

    /**
     * rules-spring-boot — Spring Boot 프로젝트 규칙 (Java & Kotlin)
     */
    val RULES_SPRING_BOOT: String by lazy {
        PromptLoader.getPrompt("rules-spring-boot")
    }

    /**
     * rules-svelte — Svelte / SvelteKit 프로젝트 규칙
     */
    val RULES_SVELTE: String by lazy {
        PromptLoader.getPrompt("rules-svelte")
    }

    /**
     * rules-typescript — TypeScript 프로젝트 규칙
     */
    val RULES_TYPESCRIPT: String by lazy {
        PromptLoader.getPrompt("rules-typescript")
    }

    /**
     * rules-vue — Vue.js 3 + TypeScript 규칙
     */
    val RULES_VUE: String by lazy {
        PromptLoader.getPrompt("rules-vue")
    }

    /**
     * STRUCTURAL_PATCH Generation Rules
     */
    val STRUCTURAL_PATCH_RULES: String by lazy {
        // This key lacks the rules- prefix used above. Keys are plain strings, so renaming a
        // property never changes which prompt is loaded.
        PromptLoader.getPrompt("structural-patch-rules")
    }

    /**
     * Prompt for generating Workflow WorkOrders.
     */
    val WORKFLOW_WORK_ORDER_GENERATION: String by lazy {
        // This key and the one below differ only by the workflow- prefix, so swapping them loads
        // the other prompt without any error.
        PromptLoader.getPrompt("workflow-work-order-generation")
    }

    /**
     * WorkOrder generation system prompt
     */
    val WORK_ORDER_GENERATION: String by lazy {
        PromptLoader.getPrompt("work-order-generation")
    }

    /**
     * 카테고리(섹션 묶음) 안의 섹션 하나 — PromptLoader로 섹션 id를 읽는다.
     * 섹션이 없거나 읽을 수 없으면 빈 문자열이라, 호출 측의 나머지 텍스트만 남는다.
     */
    fun loadSection(category: String, key: String): String =
        try {
            PromptLoader.getPrompt(key)
        } catch (e: Exception) {
            println("[PROMPT] section $category/$key unavailable: ${e.message}")
            ""
        }

    fun getSection(category: String, key: String): String = loadSection(category, key)
    fun load(category: String, key: String): String = loadSection(category, key)
    fun section(category: String, key: String): String = loadSection(category, key)
    fun text(category: String, key: String): String = loadSection(category, key)
    fun sectionText(category: String, key: String): String = loadSection(category, key)
    fun lookupSection(category: String, key: String): String = loadSection(category, key)

    /** FixAgent 시스템 프롬프트 섹션 */
    fun fixSystemPrompt(): String = loadSection("governor-sections", "FA_SYSTEM_PROMPT")

    /**
     * FixAgent 첫 사용자 메시지 — 작업, 빌드 오류 분석, 파일 목록
     */
    fun fixUserPrompt(analysis: BuildErrorAnalysis, task: String, fileNames: List<String>): String = buildString {
        appendLine(loadSection("governor-sections", "FA_USER_PROMPT_HEADER"))
        appendLine("## Task")
        appendLine(task)
        appendLine()
        appendLine("## Build errors (${analysis.primary}; ${analysis.categories.joinToString(", ")})")
        appendLine(analysis.refinedOutput)
        if (analysis.autoFixHints.isNotEmpty()) {
            appendLine()
            appendLine("## Hints")
            analysis.autoFixHints.forEach { appendLine("- $it") }
        }
        if (analysis.rootCauseFiles.isNotEmpty()) {
            appendLine()
            appendLine("## Root cause files")
            analysis.rootCauseFiles.keys.forEach { appendLine("- $it") }
        }
        appendLine()
        appendLine("## Files (${fileNames.size})")
        fileNames.forEach { appendLine("- $it") }
    }

    /** Gradle wrapper가 없을 때 생성하는 명령 */
    fun wrapperCommand(): String = "gradle wrapper"

    /** HLW 생성 프롬프트 조합기 */
    val promptBuilder: PromptBuilder = PromptBuilder()

    /**
     * HLW 생성 프롬프트에 넣을 규칙 묶음 선택
     */
    data class PromptOptions(
        val includeCommonBase: Boolean = true,
        val includeCommonRules: Boolean = true,
        val includeHttpRules: Boolean = false,
        val includeWebRules: Boolean = false,
        val includeSecurityRules: Boolean = false,
        val includeStepRules: Boolean = false,
        val includeMetaCopyRules: Boolean = false
    )

    /**
     * 선택한 규칙 묶음의 HLW 프롬프트 섹션을 순서대로 이어 붙인다. 읽을 수 없는 섹션은 건너뛴다.
     */
    class PromptBuilder {
        fun build(options: PromptOptions): String {
            val parts = mutableListOf<() -> String>()
            if (options.includeCommonBase) parts += listOf(HlwSecNodeTypesPrompt, HlwSecResponseFormatPrompt, HlwVariableRulesPrompt)
            if (options.includeCommonRules) parts += listOf(HlwSecInputRulesPrompt, HlwSecDataFlowPrompt, HlwCrossSystemRulesPrompt, HlwGenerationChecklistPrompt)
            if (options.includeHttpRules) parts += listOf(HlwSecApiEndpointRulesPrompt, HlwSecHttpResponsePrompt, HlwPaginationRulesPrompt)
            if (options.includeWebRules) parts += listOf(HlwSecObserveRulesPrompt)
            if (options.includeSecurityRules) parts += listOf(HlwSecAuthRulesPrompt)
            if (options.includeStepRules) parts += listOf(HlwSecActStepFieldPrompt, HlwSecActDescriptionPrompt, HlwSecDecideBranchesPrompt, HlwSecDecideVsTransformPrompt, HlwSecTransformRulesPrompt, HlwRepeatRulesPrompt)
            if (options.includeMetaCopyRules) parts += listOf(HlwSecFileSavePrompt, HlwFromWorkorderRulesPrompt)
            return parts.mapNotNull { part ->
                try { part().takeIf { it.isNotBlank() } } catch (e: Exception) {
                    println("[PROMPT] HLW section skipped: ${e.message}")
                    null
                }
            }.joinToString("\n\n")
        }
    }
}
