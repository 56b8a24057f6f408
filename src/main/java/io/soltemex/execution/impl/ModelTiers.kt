package io.soltemex.execution.impl

/**
 * ModelTiers — 3-Tier 모델 분리
 *
 * PRIMARY: Decision/Planning/Composition
 * FAST:    Executor code gen/analysis
 * MICRO:   Risk/Chain/JSON format
 *
 * 조건: Ollama 실행 중 → FAST/MICRO tier 자동 오프로드 시도
 *       Ollama 없음 → forProvider 기본 구성 사용 (graceful fallback)
 */
data class ModelTiers(
    val primary: String,
    val fast: String,
    val micro: String,
    val fastProvider: LlmProvider? = null,
    val microProvider: LlmProvider? = null,
    val primaryProvider: LlmProvider? = null  // PRIMARY-only provider
) {
    companion object {

        // ═══════════════════════════════════════════
        // VMA: Difficulty-based model selection
        //
        // difficulty 기반으로 vmaLevel 내 모델 선택.
        // ═══════════════════════════════════════════

        /**
         * VMA 모델 선정: difficulty × vmaLevel → model
         *
         * OFF: 사용자 선택 모델 그대로 사용.
         * 그 외: vmaSet의 easy/medium/hard 중 difficulty에 맞는 모델.
         */
        fun vmaSelectModel(providerType: String?, difficulty: String, vmaLevel: String, userSelectedModel: String): String {
            if (vmaLevel == "OFF") return userSelectedModel  // OFF: no VMA override
            val vmaSet = vmaSet(providerType, vmaLevel)
            // Any difficulty other than EASY, MEDIUM or HARD, including lowercase spellings, falls
            // to easy. The result is then the cheaper of the VMA model and the user's choice, and
            // on equal rank the VMA model is returned. Example: ANTHROPIC, NORMAL, HARD gives
            // claude-sonnet (50); a user choice of haiku (10) is kept, while a choice of opus
            // (100) becomes sonnet.
            val vmaModel = when (difficulty) {
                "MEDIUM" -> vmaSet.medium
                "EASY" -> vmaSet.easy
                "HARD" -> vmaSet.hard
                else -> vmaSet.easy // default: cheapest
            }
            // VMA는 supervisor/overkill 방지 도구 — user가 vma 레벨보다 낮은 모델을 선택했으면 존중
            return if (modelCostRank(vmaModel) > modelCostRank(userSelectedModel)) userSelectedModel else vmaModel
        }

        /** 비용 티어 순위 — 비교 전용 (실제 단가 아님) */
        private fun modelCostRank(model: String): Int {
            val lower = model.lowercase()
            // Branches are tested top to bottom with plain substring checks, so the first keyword
            // found decides the rank and later families never see a name an earlier check matched.
            // Ranks only mean something relative to each other.
            return when {
                // Anthropic
                lower.contains("opus") -> 100
                lower.contains("sonnet") -> 50
                lower.contains("haiku") -> 10
                // OpenAI GPT-5.x
                lower.contains("gpt-5.4") && !lower.contains("mini") && !lower.contains("nano") -> 100
                lower.contains("mini") -> 50
                lower.contains("nano") -> 10
                // Gemini
                lower.contains("pro") -> 100
                lower.contains("flash") && !lower.contains("lite") -> 50
                lower.contains("lite") -> 10
                // Ollama (size-based)
                lower.contains("14b") || lower.contains("32b") -> 100
                lower.contains("7b") || lower.contains("8b") -> 50
                // Examples: qwen2.5:3b ranks 10, qwen2.5:7b ranks 50, qwen2.5:14b ranks 100.
                lower.contains("3b") || lower.contains("1b") -> 10
                else -> 50 // unknown → mid
            }
        }

        data class VmaModelSet(val easy: String, val medium: String, val hard: String)

        /** VMA 모델 테이블 조회 — provider + level별 3-tier 모델 */
        fun vmaSet(providerType: String?, vmaLevel: String = "NORMAL"): VmaModelSet {
            /**
             * Only "ECONOMY" selects the economy row; every other level, including OFF or an
             * unknown string, uses the normal row.
             */
            val economy = vmaLevel == "ECONOMY"
            /**
             * Upper-casing and mapping '-' to '_' let "anthropic" or "claude-code" match the
             * constants; a null provider falls to the else row.
             */
            val provider = providerType?.uppercase()?.replace('-', '_')
            return when (provider) {
                "OPENAI", "CODEX" -> if (economy) {
                    VmaModelSet("gpt-5.4-mini", "gpt-5.4-mini", "gpt-5.4-mini")
                } else {
                    VmaModelSet("gpt-5.4-mini", "gpt-5.4-mini", "gpt-5.4")
                }
                "ANTHROPIC" -> if (economy) {
                    VmaModelSet("claude-haiku-4-5-20251001", "claude-haiku-4-5-20251001", "claude-sonnet-4-6-20260514")
                } else {
                    VmaModelSet("claude-haiku-4-5-20251001", "claude-sonnet-4-6-20260514", "claude-sonnet-4-6-20260514")
                }
                "GEMINI", "GOOGLE" -> if (economy) {
                    VmaModelSet("gemini-3.1-flash-lite", "gemini-3.1-flash-lite", "gemini-3.1-flash-lite")
                } else {
                    VmaModelSet("gemini-3.1-flash-lite", "gemini-3.1-flash-lite", "gemini-3.1-flash-lite")
                }
                "OLLAMA" -> if (economy) {
                    VmaModelSet("qwen2.5:3b", "qwen2.5:3b", "qwen2.5:7b")
                } else {
                    VmaModelSet("qwen2.5:3b", "qwen2.5:7b", "qwen2.5:14b")
                }
                else -> if (economy) {
                    VmaModelSet("gpt-5.4-mini", "gpt-5.4-mini", "gpt-5.4-mini")
                } else {
                    VmaModelSet("gpt-5.4-mini", "gpt-5.4-mini", "gpt-5.4")
                }
            }
        }

        /**
         * 각 provider의 최소 유효 모델 (VMA 다운그레이드 하한선)
         * = ECONOMY 레벨의 easy 모델.
         */
        fun minimumModel(providerType: String?): String {
            // The floor is the ECONOMY easy model, e.g. claude-haiku for ANTHROPIC and qwen2.5:3b
            // for OLLAMA.
            return vmaSet(providerType, "ECONOMY").easy
        }

        /**
         * 모델이 최소 tier 이상인지 검증. 이하면 minimumModel로 fallback 반환.
         *
         * null/blank → minimumModel 반환
         * 유효한 모델 + 하한 미달 → minimumModel 반환 + 로그
         * 유효한 모델 + 하한 이상 → 그대로 반환
         */
        fun validateModel(providerType: String?, model: String?): String {
            val min = minimumModel(providerType)
            if (model.isNullOrBlank()) return min
            val modelRank = modelCostRank(model)
            val minRank = modelCostRank(min)
            // Only a strictly lower rank is upgraded; an equal rank, including an unknown name
            // ranked 50, passes through unchanged. Example: for OPENAI the floor gpt-5.4-mini
            // ranks 50, so a nano model (10) is replaced.
            if (modelRank < minRank) {
                println("[MODEL-TIER] '$model' is below minimum for $providerType — upgraded to '$min'")
                return min
            }
            return model
        }

        /**
         * Provider 타입 + 현재 primary 모델로 3-Tier 구성
         *
         * Ollama provider: primary = 설정 모델, fast/micro = 설정 Ollama 모델
         * 외부 API: 같은 계열의 가벼운 모델로 fast/micro 설정
         */
        fun forProvider(
            providerType: String?,
            primaryModel: String,
            ollamaFastModel: String? = null,
            ollamaMicroModel: String? = null
        ): ModelTiers {
            return when (providerType?.uppercase()?.replace('-', '_')) {
                "OLLAMA" -> {
                    val fast = ollamaFastModel ?: primaryModel
                    // Micro falls back to the fast model before the primary, so one configured
                    // Ollama model fills both lighter tiers.
                    val micro = ollamaMicroModel ?: ollamaFastModel ?: primaryModel
                    ModelTiers(primary = primaryModel, fast = fast, micro = micro)
                }
                "OPENAI", "CODEX" -> ModelTiers(
                    primary = primaryModel,
                    fast = "gpt-5.4-mini",
                    micro = "gpt-5.4-mini"
                )
                "ANTHROPIC" -> ModelTiers(
                    primary = primaryModel,
                    fast = "claude-haiku-4-5-20251001",
                    micro = "claude-haiku-4-5-20251001"
                )
                "CLAUDE_CODE" -> ModelTiers(
                    primary = primaryModel,
                    fast = "haiku",
                    micro = "haiku"
                )
                "GEMINI", "GOOGLE" -> ModelTiers(
                    primary = primaryModel,
                    fast = "gemini-3.1-flash-lite",
                    micro = "gemini-3.1-flash-lite"
                )
                else -> ModelTiers(primaryModel, primaryModel, primaryModel)
            }
        }

        /**
         * forProvider() + Ollama 자동 감지 (3-Tier 분리 설정)
         *
         * primary: 외부 provider 모델
         * fast: 자동 선정된 Ollama 모델 — 코드 생성/분석용 로컬 LLM
         * micro: 4B 이하 Ollama 모델 (없으면 fast와 동일) — Risk/Chain/JSON 형식 로컬 LLM
         *
         * Ollama 없음: graceful fallback — forProvider 기본 구성 사용
         */
        fun withOllamaOffload(
            providerType: String?,
            primaryModel: String,
            primaryProvider: LlmProvider?,
            enableOllamaOffload: Boolean = true
        ): ModelTiers {
            // Built without Ollama model names, so every early return keeps forProvider's
            // defaults.
            val base = forProvider(providerType, primaryModel)

            // Ollama가 primary provider면 오프로드 불필요
            if (providerType?.uppercase() == "OLLAMA") return base

            // This check and the Ollama-primary check come before the availability probe, so a
            // disabled or Ollama-primary setup never contacts Ollama.
            if (!enableOllamaOffload) return base

            if (!OllamaProvider.isAvailable()) {
                println("[MODEL-TIER] Ollama not available — using ${providerType ?: "default"} for all tiers")
                return base
            }

            // Ollama 사용 가능 → 최적 fast/micro 모델 자동 선정
            val fastModel = OllamaProvider.autoSelectFastModel()
            if (fastModel == null) {
                // 사용 가능한 Ollama 모델 없음 → 기본 구성 유지
                println("[MODEL-TIER] No suitable Ollama model found — using ${providerType ?: "default"} for all tiers")
                return base
            }

            // FAST tier: 선정된 Ollama 모델 (코드 생성/분석용)
            val fastProv = OllamaProvider.fromEnv(fastModel)

            // MICRO tier: 더 가벼운 모델 시도 (Risk/Chain/JSON 형식용)
            val availableModels = OllamaProvider.listModels()
            // Captures the parameter size after the tag colon, e.g. "qwen2.5:1.5b" gives 1.5 and
            // "qwen2.5:14b" gives 14.
            val sizeRegex = Regex(":(\\d+(\\.\\d+)?)b")
            // Names with no size tag get 999, which puts them above the 4.0 micro cap.
            fun getSize(id: String): Double = sizeRegex.find(id)?.groupValues?.get(1)?.toDoubleOrNull() ?: 999.0

            val microModel = availableModels
                .filter { id ->
                    val s = getSize(id)
                    // A micro candidate must differ from the fast model and not be an embedding
                    // model; among those the smallest wins, and ties go to the first listed.
                    s <= 4.0 && id != fastModel && !id.contains("embed", ignoreCase = true)
                }
                .minByOrNull { getSize(it) }

            // With no candidate, micro reuses the fast provider instance and the fast model name,
            // so both tiers point at the same model.
            val microProv = if (microModel != null) OllamaProvider.fromEnv(microModel) else fastProv

            println("[MODEL-TIER] 3-Tier configured:")
            println("[MODEL-TIER]   PRIMARY: $primaryModel (${providerType ?: "default"})")
            println("[MODEL-TIER]   FAST:    ${fastModel} (ollama)")
            println("[MODEL-TIER]   MICRO:   ${microModel ?: fastModel} (ollama)")

            // primaryProvider stays null here; only the fast and micro tiers carry their own
            // provider.
            return ModelTiers(
                primary = primaryModel,
                fast = fastModel,
                micro = microModel ?: fastModel,
                fastProvider = fastProv,
                microProvider = microProv,
                primaryProvider = null  // 기본 primaryProvider 없음
            )
        }
    }
}
