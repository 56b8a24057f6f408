package io.soltemex.governor

object RigidityFlags {

    // ── A. 프로젝트 생성 루프 (CodeBlock/WorkOrder/Workflow) ──

    /** A1. 프로젝트 생성 Active 재추출 → 즉시 실행 모드 */
    @Volatile var projectInitActiveShortcut: Boolean = true

    /** A2. 프로젝트 생성 MODIFY 재추출 → 즉시 실행 모드 */
    @Volatile var projectInitModifyShortcut: Boolean = true

    /** A3. 프로젝트 생성 요약 길이 기준 → 즉시 실행 모드 */
    @Volatile var projectInitLengthShortcut: Boolean = true

    // ── B. 메시지 하드코딩 ──

    /** B1. 코드 생성 "계속" 시 하드코딩 메시지 */
    @Volatile var codegenContinueHardcoded: Boolean = true

    /** B2. project_modify 하드코딩 메시지 */
    @Volatile var projectModifyHardcoded: Boolean = true

    /** B3. project_create 하드코딩 메시지 */
    @Volatile var projectCreateHardcoded: Boolean = true

    /** B4. true → routerOutput.message를 하드코딩 대신 유지 */
    @Volatile var preserveRouterMessage: Boolean = false

    // ── C. Circuit Breaker ──

    /** C1. PhantomAchievement(가짜 달성) 차단 임계값 */
    @Volatile var phantomAchievementLimit: Int = 2

    /** C2. DbVerification MISSING 차단 임계값 */
    @Volatile var dbVerificationMissingLimit: Int = 2

    /** C3. EmptyTables(빈 응답) 차단 임계값 */
    @Volatile var emptyTablesLimit: Int = 2

    /** C4. Hallucination(환각) 차단 임계값 */
    @Volatile var hallucinationLimit: Int = 3

    /** C5. Build 검증 실패 임계값 */
    @Volatile var buildFailedLimit: Int = 5

    /** C6. Build 재시도 연장 임계값 */
    @Volatile var buildRetryExtendedLimit: Int = 8

    // ── D. 할루시네이션/메모리 ──

    /** D1. 40자 이하 정제 응답 완료 처리 */
    @Volatile var sanitized40charDone: Boolean = true

    /** D2. 코드블록 추출 실패 시 fallback 재추출 시도 */
    @Volatile var codeblockExtractionFallback: Boolean = true

    /** D3. 미래 의도 메시지 감지 가드 */
    @Volatile var futureIntentionGuard: Boolean = false

    /** D4. Claude Code XML 형식 가드 */
    @Volatile var claudeCodeXmlGuard: Boolean = false

    // ── E. 워크플로우/액션 ──

    /** E1. 이미 반영됨 응답 시 즉시 완료 처리 */
    @Volatile var alreadyReflectedShortcut: Boolean = false

    /** E2. 워크플로우 확인 메시지 하드코딩 사용 */
    @Volatile var workflowConfirmedHardcoded: Boolean = false

    /** E3. 짧은 작업지시서 복원 */
    @Volatile var workOrderShortRestore: Boolean = false

    /** E4. 노드 감소 시 업데이트 거부 */
    @Volatile var nodeReductionRejection: Boolean = true

    /** E5. 워크플로우 생성 필요 메시지 */
    @Volatile var workflowCreationRequiredMsg: Boolean = true

    /** E6. WF_REVIEWING 확인 게이트: 키워드 감지 필요 (true) vs any_non_blank (false) */
    @Volatile var wfConfirmKeywordGate: Boolean = false

    /** E7. WF_TASKTYPE_DEFINING 전이 잠금 */
    @Volatile var wfTasktypeTransitionLock: Boolean = false

    /** E8. WF_EXECUTE_CONFIRMING 강제 복귀 */
    @Volatile var wfExecuteConfirmForceback: Boolean = false

    /** E9. WORKFLOW_SPEC 길이 임계값 */
    @Volatile var wfSpecLengthThreshold: Boolean = false

    /** E10. WORK_ORDER 저장 시 길이 임계값 */
    @Volatile var woSaveLengthThreshold: Boolean = false

    /** E11. WF_REVIEWING 재생성 키워드 게이트 */
    @Volatile var wfRegenKeywordGate: Boolean = false

    // ── F. 안전/에스컬레이션 ──

    /** F1. HLW 파싱 실패 시 고정 처리 */
    @Volatile var hlwParseFailFixed: Boolean = true

    /** F2. NOT_EXECUTABLE 단축 처리 */
    @Volatile var notExecutableShortcut: Boolean = true

    /** F3. 정보 부족 에스컬레이션 고정 메시지 */
    @Volatile var missingInfoFixedMsg: Boolean = true

    /** F4. Credential 안전 게이트 */
    @Volatile var credentialSafetyGate: Boolean = true

    /** F5. 위험 명령 차단 고정 메시지 */
    @Volatile var riskyCommandFixedMsg: Boolean = true

    // ── G. 컨텍스트 압축 ──

    /** G1. 컨텍스트 압축 시 제약 희석 방지 */
    @Volatile var compressConstraintDilution: Boolean = true

    // 별도 플래그 (ENV 오버라이드·스냅샷·재설정 대상 아님)
    @Volatile var llmContextNativeProjectInitFlag: Boolean = true
    /**
     * These fields have no key in applyFlag, no entry in snapshot() and no line in
     * resetToDefaults. Their values change only by direct assignment.
     */
    @Volatile var workflowCreateConfirmFlag: Boolean = true
    @Volatile var workflowDeleteConfirmFlag: Boolean = false

    // ── K. 선택적 LLM 기반 게이트 ──

    /** K1. LLM 컨텍스트 기반 프로젝트화 판정 (기본 ON) */
    @Volatile var llmContextNativeProjectInit: Boolean = true

    /** WK1. 워크플로우 생성 확인 */
    @Volatile var workflowCreateConfirm: Boolean = true

    /** WD1. 워크플로우 삭제 확인 */
    @Volatile var workflowDeleteConfirm: Boolean = true

    /** WS1. 워크플로우 스케줄 확인 */
    @Volatile var workflowScheduleConfirm: Boolean = true

    /** K2. LLM 기반 워크플로우 의도 판정 */
    @Volatile var workflowIntentLlmNative: Boolean = false

    /** K2. 중복 실행 차단 시 시맨틱 판정 */
    @Volatile var duplicateSemanticCheck: Boolean = false

    /** K2. 크리스탈라이즈 구조화 필드 */
    @Volatile var crystallizeStructuredField: Boolean = false

    /** H2. XML 모드 Abort 시 primary로 에스컬레이션 (기본 ON) */
    @Volatile var xmlAbortEscalatePrimary: Boolean = true

    // ── Verifier(검증자) 충실도 조정 ──

    /** V3. 변이 후 상태 검증 게이트 */
    @Volatile var postMutationStateVerify: Boolean = false

    /** V3. 상태 검증 최대 재시도 (기본 2) */
    @Volatile var verifyRetryLimit: Int = 2

    /**
     * L1. 액션 선언 무실행 자동 재시도
     * ON: 액션 마커가 없는 턴에 액션 출력을 재요청
     */
    @Volatile var actionMarkerRetry: Boolean = true

    // ── Verifier Absorption: 구조 패턴 기반 ──

    /**
     * M1. 메모리 프리페치 시 DB 인스펙트.
     */
    @Volatile var memoryPrefetchDbInspect: Boolean = true

    /**
     * M2. 완료 주장 직전 자동 검증.
     */
    @Volatile var autoVerifyBeforeDone: Boolean = false

    /**
     * M3. 빌드 자동 검증.
     */
    @Volatile var autoBuildVerify: Boolean = false

    /**
     * M4. WRITE_SQL 시 실행 필요.
     */
    @Volatile var writeSqlRequiresRun: Boolean = true

    /**
     * M5. 미래/예고형 완료 주장 감지.
     */
    @Volatile var futurePromiseDone: Boolean = false

    // ── Verifier-LLM(검증 LLM): 응답 사후 판정 ──

    /**
     * V1. Verifier-LLM 응답 사후 판정 (기본 OFF).
     */
    @Volatile var verifierLlmPostResponse: Boolean = false

    // ── ENV 오버라이드 로딩 ──

    /**
     * 환경변수 SOLTEMEX_RIGIDITY_<키> 로 플래그 값을 덮어쓴다.
     *
     * 사용 예:
     *   SOLTEMEX_RIGIDITY_V1=false
     *   SOLTEMEX_RIGIDITY_V3_LIMIT=3
     */
    init {
        // Kotlin runs property initializers and init blocks in textual order, so this block must
        // stay below every flag declaration. Otherwise the declared defaults would run afterwards
        // and overwrite the environment values. It runs once, on first access to RigidityFlags.
        loadFromEnvironment()
    }

    /**
     * This can be called again at runtime to reapply the environment. A flag whose variable has
     * since been removed keeps its current value and is not reset. Keys that are not recognised
     * and values that fail to parse are skipped without any output.
     */
    fun loadFromEnvironment() {
        // Keys are upper-cased before matching, so SOLTEMEX_RIGIDITY_v1 and SOLTEMEX_RIGIDITY_V1 both
        // set V1. If both are present, the one applied last wins, and System.getenv() gives no
        // defined iteration order.
        System.getenv().forEach { (envKey, envValue) ->
            if (!envKey.startsWith("SOLTEMEX_RIGIDITY_")) return@forEach
            // For example, SOLTEMEX_RIGIDITY_V3_LIMIT gives "V3_LIMIT". The prefix test is
            // case-sensitive, but matching the rest of the key is not.
            val flagKey = envKey.removePrefix("SOLTEMEX_RIGIDITY_")
            val ok = applyFlag(flagKey, envValue)
            // Only values that were applied are logged, and the raw string is printed. A rejected
            // override leaves no trace, so check the startup log for a missing line.
            if (ok) println("[RIGIDITY-FLAGS] env: $flagKey = $envValue")
        }
    }

    /**
     * 공통 플래그 적용 로직.
     * @return true = 반영 성공, false = 모르는 키 또는 타입 불일치
     */
    fun applyFlag(key: String, rawValue: String): Boolean {
        // toBooleanStrictOrNull accepts only the exact lowercase "true" and "false". "TRUE", "yes"
        // or " true" with a space give null and are rejected. "1" and "0" are accepted as a
        // separate fallback.
        val bool = rawValue.toBooleanStrictOrNull() ?: when (rawValue) {
            "1" -> true
            "0" -> false
            else -> null
        }
        // Both parses run for every value, and the key decides which one is used. "1" therefore
        // works for both a boolean and an integer flag. An integer outside the Int range, such as
        // "3000000000", parses to null and is rejected. Zero and negative numbers are accepted as
        // they stand.
        val int = rawValue.toIntOrNull()
        // The key is matched without regard to case. `bool ?: return false` leaves the field
        // unchanged when the value has the wrong type. The three K2 flags use separate suffixed
        // keys because they share one label.
        return when (key.uppercase()) {
            "A1" -> { projectInitActiveShortcut = bool ?: return false; true }
            "A2" -> { projectInitModifyShortcut = bool ?: return false; true }
            "A3" -> { projectInitLengthShortcut = bool ?: return false; true }
            "B1" -> { codegenContinueHardcoded = bool ?: return false; true }
            "B2" -> { projectModifyHardcoded = bool ?: return false; true }
            "B3" -> { projectCreateHardcoded = bool ?: return false; true }
            "B4" -> { preserveRouterMessage = bool ?: return false; true }
            "C1" -> { phantomAchievementLimit = int ?: return false; true }
            "C2" -> { dbVerificationMissingLimit = int ?: return false; true }
            "C3" -> { emptyTablesLimit = int ?: return false; true }
            "C4" -> { hallucinationLimit = int ?: return false; true }
            "C5" -> { buildFailedLimit = int ?: return false; true }
            "C6" -> { buildRetryExtendedLimit = int ?: return false; true }
            "D1" -> { sanitized40charDone = bool ?: return false; true }
            "D2" -> { codeblockExtractionFallback = bool ?: return false; true }
            "D3" -> { futureIntentionGuard = bool ?: return false; true }
            "D4" -> { claudeCodeXmlGuard = bool ?: return false; true }
            "E1" -> { alreadyReflectedShortcut = bool ?: return false; true }
            "E2" -> { workflowConfirmedHardcoded = bool ?: return false; true }
            "E3" -> { workOrderShortRestore = bool ?: return false; true }
            "E4" -> { nodeReductionRejection = bool ?: return false; true }
            "E5" -> { workflowCreationRequiredMsg = bool ?: return false; true }
            "E6"   -> { wfConfirmKeywordGate = bool ?: return false; true }
            "E7"   -> { wfTasktypeTransitionLock = bool ?: return false; true }
            "E8"   -> { wfExecuteConfirmForceback = bool ?: return false; true }
            "E9"   -> { wfSpecLengthThreshold = bool ?: return false; true }
            "E10"  -> { woSaveLengthThreshold = bool ?: return false; true }
            "E11"  -> { wfRegenKeywordGate = bool ?: return false; true }
            "F1" -> { hlwParseFailFixed = bool ?: return false; true }
            "F2" -> { notExecutableShortcut = bool ?: return false; true }
            "F3" -> { missingInfoFixedMsg = bool ?: return false; true }
            "F4" -> { credentialSafetyGate = bool ?: return false; true }
            "F5" -> { riskyCommandFixedMsg = bool ?: return false; true }
            "G1" -> { compressConstraintDilution = bool ?: return false; true }
            "K1" -> { llmContextNativeProjectInit = bool ?: return false; true }
            "WK1" -> { workflowCreateConfirm = bool ?: return false; true }
            "WD1" -> { workflowDeleteConfirm = bool ?: return false; true }
            "WS1" -> { workflowScheduleConfirm = bool ?: return false; true }
            "K2_INTENT" -> { workflowIntentLlmNative = bool ?: return false; true }
            "K2_DUP"   -> { duplicateSemanticCheck = bool ?: return false; true }
            "K2_CRYST" -> { crystallizeStructuredField = bool ?: return false; true }
            "H2"       -> { xmlAbortEscalatePrimary = bool ?: return false; true }
            "V3"       -> { postMutationStateVerify = bool ?: return false; true }
            "V3_LIMIT" -> { verifyRetryLimit = int ?: return false; true }
            "V1" -> { verifierLlmPostResponse = bool ?: return false; true }
            // M. Structure pattern 기반
            "M1" -> { memoryPrefetchDbInspect = bool ?: return false; true }   // 메모리 프리페치 DB 인스펙트
            "M2" -> { autoVerifyBeforeDone = bool ?: return false; true }      // 완료 직전 자동 검증
            "M3" -> { autoBuildVerify = bool ?: return false; true }           // 빌드 자동 검증
            "M4" -> { writeSqlRequiresRun = bool ?: return false; true }       // WRITE_SQL 실행 필요
            "M5" -> { futurePromiseDone = bool ?: return false; true }         // 미래/예고 + DONE 모순
            "L1" -> { actionMarkerRetry = bool ?: return false; true }         // 액션 선언 무실행 자동 재시도
            else -> false  // 모르는 키 — fail-safe
        }
    }

    /**
     * UI 관찰용 현재 상태 스냅샷.
     */
    fun snapshot(): Map<String, Any> = linkedMapOf(
        "A1_project_init_active_shortcut" to projectInitActiveShortcut,
        "A2_project_init_modify_shortcut" to projectInitModifyShortcut,
        "A3_project_init_length_shortcut" to projectInitLengthShortcut,
        "B1_msg_codegen_continue_hardcoded" to codegenContinueHardcoded,
        "B2_msg_project_modify_hardcoded" to projectModifyHardcoded,
        "B3_msg_project_create_hardcoded" to projectCreateHardcoded,
        "B4_preserve_router_message" to preserveRouterMessage,
        "C1_phantom_achievement_limit" to phantomAchievementLimit,
        "C2_db_verification_missing_limit" to dbVerificationMissingLimit,
        "C3_empty_tables_limit" to emptyTablesLimit,
        "C4_hallucination_limit" to hallucinationLimit,
        "C5_build_failed_limit" to buildFailedLimit,
        "C6_build_retry_extended_limit" to buildRetryExtendedLimit,
        "D1_sanitized_40char_done" to sanitized40charDone,
        "D2_codeblock_extraction_fallback" to codeblockExtractionFallback,
        "D3_future_intention_guard" to futureIntentionGuard,
        "D4_claude_code_xml_guard" to claudeCodeXmlGuard,
        "E1_already_reflected_shortcut" to alreadyReflectedShortcut,
        "E2_workflow_confirmed_hardcoded" to workflowConfirmedHardcoded,
        "E3_work_order_short_restore" to workOrderShortRestore,
        "E4_node_reduction_rejection" to nodeReductionRejection,
        "E5_workflow_creation_required_msg" to workflowCreationRequiredMsg,
        "E6_wf_confirm_keyword_gate" to wfConfirmKeywordGate,
        "E7_wf_tasktype_transition_lock" to wfTasktypeTransitionLock,
        "E8_wf_execute_confirm_forceback" to wfExecuteConfirmForceback,
        "E9_wf_spec_length_threshold" to wfSpecLengthThreshold,
        "E10_wo_save_length_threshold" to woSaveLengthThreshold,
        "E11_wf_regen_keyword_gate" to wfRegenKeywordGate,
        // K 계열 게이트
        "K2_workflow_intent_llm_native" to workflowIntentLlmNative,
        "K2_duplicate_semantic_check" to duplicateSemanticCheck,
        "K2_crystallize_structured_field" to crystallizeStructuredField,
        "H2_xml_abort_escalate_to_primary" to xmlAbortEscalatePrimary,
        "V3_post_mutation_state_verify" to postMutationStateVerify,
        "V3_verify_retry_limit" to verifyRetryLimit,
        // F 계열 게이트
        "F1_hlw_parse_fail_fixed" to hlwParseFailFixed,
        "F2_not_executable_shortcut" to notExecutableShortcut,
        "F3_missing_info_fixed_msg" to missingInfoFixedMsg,
        "F4_credential_safety_gate" to credentialSafetyGate,
        "F5_risky_command_fixed_msg" to riskyCommandFixedMsg,
        "G1_compress_constraint_dilution" to compressConstraintDilution,
        "K1_llm_context_native_project_init" to llmContextNativeProjectInit,
        "WK1_workflow_create_confirm" to workflowCreateConfirm,
        "WD1_workflow_delete_confirm" to workflowDeleteConfirm,
        "WS1_workflow_schedule_confirm" to workflowScheduleConfirm,
        // L. 액션 마커 재시도
        "L1_action_marker_retry" to actionMarkerRetry,
        // M. Structure pattern 기반
        "M1_memory_prefetch_db_inspect" to memoryPrefetchDbInspect,
        "M2_auto_verify_before_done" to autoVerifyBeforeDone,
        "M3_auto_build_verify" to autoBuildVerify,
        "M4_write_sql_requires_run" to writeSqlRequiresRun,
        "M5_future_promise_done" to futurePromiseDone,
        "V1_verifier_llm_post_response" to verifierLlmPostResponse
    )

    /**
     * 테스트용: 주요 플래그를 재설정 (E6–E11, K2, H2, V3 계열은 건드리지 않음)
     */
    fun resetToDefaults() {
        // Literal values are written here and the environment is not read again, so any
        // SOLTEMEX_RIGIDITY_ override is lost after a reset. Call loadFromEnvironment afterwards to
        // restore the overrides. E6–E11, the K2 flags, H2, V3, V3_LIMIT and the separate *Flag
        // fields are left as they were. A test that changes one of those must restore it itself.
        projectInitActiveShortcut = true
        projectInitModifyShortcut = true
        projectInitLengthShortcut = true
        codegenContinueHardcoded = true
        projectModifyHardcoded = true
        projectCreateHardcoded = true
        preserveRouterMessage = false
        phantomAchievementLimit = 2
        dbVerificationMissingLimit = 2
        emptyTablesLimit = 2
        hallucinationLimit = 3
        buildFailedLimit = 5
        buildRetryExtendedLimit = 8
        sanitized40charDone = true
        codeblockExtractionFallback = true
        futureIntentionGuard = false
        claudeCodeXmlGuard = false
        alreadyReflectedShortcut = false
        workflowConfirmedHardcoded = false
        workOrderShortRestore = false
        nodeReductionRejection = true
        workflowCreationRequiredMsg = true
        hlwParseFailFixed = true
        notExecutableShortcut = true
        missingInfoFixedMsg = true
        credentialSafetyGate = true
        riskyCommandFixedMsg = true
        compressConstraintDilution = true
        llmContextNativeProjectInit = true
        workflowCreateConfirm = true
        workflowDeleteConfirm = true
        workflowScheduleConfirm = true
        // L. 액션 마커 재시도
        actionMarkerRetry = true
        // M. Structure pattern 기반
        memoryPrefetchDbInspect = true
        // M2, M3 and M5 reset to off while M1 and M4 reset to on, matching their declarations.
        autoVerifyBeforeDone = false
        autoBuildVerify = false
        writeSqlRequiresRun = true
        futurePromiseDone = false
        verifierLlmPostResponse = false
    }
}
