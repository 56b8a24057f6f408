package io.soltemex.governor

import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.execution.impl.swissknife.SwissKnifeContext

/**
 * Mutable state carried by a governor session.
 */
class SessionState(
    val entries: MutableMap<String, TaskSlot> = mutableMapOf(),
    var currentEntryKey: String? = null,
    private val pendingItems: MutableList<TurnExecution> = mutableListOf(),
    val httpHeaders: MutableMap<String, String> = mutableMapOf(),
    val sshEnvironment: MutableMap<String, String> = mutableMapOf(),
    var currentConfig: RouterDecision? = null,
    val tags: MutableSet<String> = mutableSetOf(),
    var exampleEnabled: Boolean? = null,
    var active: Boolean = false,
    var currentConfigName: String? = null,
    var cachedPath: String? = null,
    var cachedSessionId: String? = null,
    var cachedTitle: String? = null,
    var cachedLines: List<String>? = null,
    var confirmed: Boolean? = null,
    var conversationId: String? = null,
    var conversationSystemPrompt: String? = null,
    var modelTurnId: String? = null,
    var stepIndex: Int = 0,
    var stepCount: Int = 0,
    var retryCount: Int = 0,
    var lastInput: String? = null,
    val encoderPrefixMap: MutableMap<String, String> = mutableMapOf(),
    val persistentValues: MutableMap<String, String> = mutableMapOf(),
    val libraryMemory: DataPool = DataPool(),
    val libraryHistory: ResultPool = ResultPool(),
    var headerCustomTemplate: String? = null,
    var lastSummary: String? = null,
    var llmDefaults: ExecutionTrace? = null,
    var llmProfile: PendingHlwInput? = null,
    var pendingProviderTarget: String? = null,
    var awaitingConfirmation: Boolean = false,
    var attemptCount: Int = 0,
    var failureCount: Int = 0,
    var loopCount: Int = 0,
    var headerProfile: ServiceProfile? = null,
    var pendingConfirmation: PendingConfirmation? = null,
    var pendingExportMessages: List<PendingWorkflowExport>? = null,
    private var pendingNextKey: String? = null,
    private var pendingNextValue: String? = null,
    private var pendingNextLabel: String? = null,
    var swissKnifeContext: SwissKnifeContext? = null,
    var abTestAssignments: MutableMap<String, String> = mutableMapOf(),
    val headerChain: MutableMap<String, HeaderSpec> = mutableMapOf(),
    val headerTemplates: MutableSet<String> = mutableSetOf(),
    var images: List<LlmImage> = emptyList(),
    var lastQuery: String? = null,
    var lastResponse: String? = null,
    var lastParams: Map<String, String>? = null,
    var draftName: String? = null,
    var draftContent: String? = null,
    var draftParams: Map<String, String>? = null,
    var selectedProvider: String? = null,
    var verbose: Boolean = false,
    var lastError: String? = null,
    val approvedActions: MutableSet<String> = mutableSetOf(),
    var adapterInstruction: AdapterContext? = null,
    var onMessage: ((String) -> Unit)? = null,
    var onProgress: ((ProgressEvent) -> Unit)? = null,
    var onStatus: ((String, String) -> Unit)? = null,
    var jwtDetector: ValueProvider? = null,
    var locale: String? = null,
    var modelTiers: ModelTiers? = null,
    var debugMode: Boolean = false,
) {

    /** 도메인별 ServiceProfile (도구 실행 시 지연 생성) */
    val handlers: MutableMap<String, ServiceProfile> = mutableMapOf()

    /** 진행 이벤트 수신자 */
    var listener: EventListener? = null

    // Null when the key is unset or names an entry that is not in the map.
    val currentEntry: TaskSlot? get() = currentEntryKey?.let { entries[it] }

    // Falls back to the pending list when no entry is current or the current key no longer maps to
    // an entry.
    val effectiveItems: List<TurnExecution>
        get() = currentEntry?.context?.executionHistory ?: pendingItems

    // True if any item exists, whether pending or in any entry, not just the current one.
    fun hasItems(): Boolean = pendingItems.isNotEmpty() || entries.values.any { it.context.executionHistory.isNotEmpty() }

    // Merges pending items with every entry's history in timestamp order. The sort is stable, so
    // items with equal timestamps keep pending-first, then entry-iteration order.
    fun collectAllItems(): List<TurnExecution> =
        (pendingItems + entries.values.flatMap { it.context.executionHistory })
            .sortedBy { it.timestamp }

    // Items recorded before any entry existed move into this entry's history and leave the pending
    // list, so collectAllItems and hasItems never count them twice. Adding an id that already
    // exists replaces that entry, and the added entry always becomes current.
    fun addEntry(entry: TaskSlot) {
        if (pendingItems.isNotEmpty()) {
            entry.context.executionHistory.addAll(pendingItems)
            pendingItems.clear()
        }
        entries[entry.id] = entry
        currentEntryKey = entry.id
    }

    // The pending next value and label are only returned for the key they were stored with.
    fun pendingValueFor(key: String): String? = if (pendingNextKey == key) pendingNextValue else null

    fun pendingLabelFor(key: String): String? = if (pendingNextKey == key) pendingNextLabel else null

    // Only one pending next is held at a time. A new key replaces the previous value and label
    // together.
    fun setPendingNext(key: String, value: String?, label: String?) {
        pendingNextKey = key
        pendingNextValue = value
        pendingNextLabel = label
    }

    fun clearPendingNext() {
        pendingNextKey = null
        pendingNextValue = null
        pendingNextLabel = null
    }

    // Only the state cleared here is reset. Tags, persistentValues, approvedActions, callbacks and
    // counters survive a reset.
    fun reset() {
        entries.clear()
        currentEntryKey = null
        pendingItems.clear()
        httpHeaders.clear()
        sshEnvironment.clear()
        currentConfig = null
        exampleEnabled = null
        encoderPrefixMap.clear()
        libraryMemory.clear()
        libraryHistory.clear()
        headerChain.clear()
        clearPendingNext()
    }
}
