/*
 * Classifies a message using only the configured patterns and keyword lists, with no model call.
 * resolve extracts a path, returns early for chat patterns, picks the action by keyword priority,
 * estimates a step count, raises the level for long messages and follow-up tasks, and sets
 * needsPlan from the clamped result. extractFromHistory separately returns the last trimmed,
 * non-empty user turns, capped at maxHistorySteps.
 */
package io.soltemex.governor

/**
 * 복잡도 기반 의도 해석기
 *
 * [IntentResolverConfig]의 규칙으로 메시지를 분류한다:
 * - 잡담 패턴에 맞으면 CHAT / TRIVIAL
 * - 행동 키워드로 Action을 고르고, 경로를 뽑는다
 * - 단계 수(연결어·줄 목록)와 길이로 복잡도를 정하고, 앞선 요청이 있으면 한 단계 올린다
 * - 복잡도가 planThreshold 이상이면 needsPlan
 */
class ComplexityBasedIntentResolver(
    private val config: IntentResolverConfig
) : IntentResolver {

    /**
     * Matches either a slash path, optionally led by ~, . or .., or a bare name.ext with a 1–6
     * character extension; the lookbehind skips tokens glued to a word character or @, and the
     * lookahead lets a sentence-ending period follow.
     */
    private val pathRegex = Regex("""(?<![\w@])((?:~|\.{1,2})?/?[\w.\-]+(?:/[\w.\-]*)+|[\w\-]+\.[A-Za-z0-9]{1,6})(?=$|[\s,;:?!)'"]|\.(?:\s|$))""")
    private val listItemRegex = Regex("""^\s*(\d+[.)]|[-*•])\s+""")

    override fun extractFromHistory(history: List<ConversationMessage>): List<String> =
        history.filter { it.role == MessageRole.USER }
            .map { it.content.trim() }
            .filter { it.isNotEmpty() }
            .takeLast(config.maxHistorySteps)

    override fun resolve(userMessage: String, context: DraftContext, previousSteps: List<String>): ResolvedIntent {
        val text = userMessage.trim()
        val lower = text.lowercase()
        // The greedy segment keeps a final period, e.g. "open src/App.kt." captures "src/App.kt.",
        // so it is trimmed here.
        val path = pathRegex.find(text)?.groupValues?.get(1)?.trimEnd('.')
        val target = path ?: text.lineSequence().firstOrNull().orEmpty().take(50)

        if (config.chatPatterns.any { it.matches(text) }) {
            return ResolvedIntent(IntentType.CHAT, Action.NONE, target, path, ResolvedIntent.Complexity.TRIVIAL, false)
        }

        // Keyword lists are checked in this order and the first hit wins, so a message matching
        // both execute and write keywords becomes EXECUTE.
        val action = when {
            config.executeKeywords.any { it in lower } -> Action.EXECUTE
            config.writeKeywords.any { it in lower } -> Action.WRITE
            config.analyzeKeywords.any { it in lower } -> Action.ANALYZE
            config.researchKeywords.any { it in lower } -> Action.RESEARCH
            else -> Action.NONE
        }
        val intentType = when (action) {
            Action.ANALYZE -> IntentType.ANALYZE
            Action.WRITE, Action.EXECUTE -> IntentType.TASK
            Action.RESEARCH -> if (path != null) IntentType.ANALYZE else IntentType.QUESTION
            Action.NONE -> IntentType.QUESTION
        }

        // 단계 수: 연결어마다 +1, 목록 줄이 2개 이상이면 그 수
        val connectorSteps = 1 + config.stepConnectors.sumOf { c -> lower.windowed(c.length).count { it == c } }
        val listSteps = text.lines().count { listItemRegex.containsMatchIn(it) }
        // Two connectors give 3 steps (MODERATE), and a four-line bullet list gives 4 (COMPLEX).
        val steps = maxOf(connectorSteps, listSteps)
        var level = when {
            steps >= 4 -> ResolvedIntent.Complexity.COMPLEX.ordinal
            steps >= 2 -> ResolvedIntent.Complexity.MODERATE.ordinal
            else -> ResolvedIntent.Complexity.SIMPLE.ordinal
        }
        if (text.length > config.longMessageChars) level++
        // 앞선 요청을 잇는 작업은 맥락이 쌓여 한 단계 더 복잡하다
        if (previousSteps.isNotEmpty() && intentType == IntentType.TASK) level++
        val complexity = ResolvedIntent.Complexity.entries[level.coerceAtMost(ResolvedIntent.Complexity.COMPLEX.ordinal)]

        return ResolvedIntent(
            intentType = intentType,
            action = action,
            target = target,
            path = path,
            complexity = complexity,
            needsPlan = complexity >= config.planThreshold
        )
    }
}
