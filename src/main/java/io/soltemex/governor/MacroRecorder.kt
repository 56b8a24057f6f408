package io.soltemex.governor

/**
 * MacroRecorder — 레시피 기록기
 *
 * 대화를 스텝 단위로 기록하고,
 * 기록을 종료하면 재실행 가능한 매크로를 생성한다.
 * 기록당 최대 20 스텝, 매크로 최대 10개.
 */
class MacroRecorder {

    private var recordingName: String? = null
    private val steps: MutableList<MacroStep> = mutableListOf()
    private val macros: MutableMap<String, OperatorMacro> = mutableMapOf()

    companion object {
        const val MAX_STEPS = 20
        const val MAX_MACROS = 10
    }

    /** 기록 시작 */
    fun startRecording(name: String): Boolean {
        // An active recording is never replaced, so it must be stopped first.
        if (recordingName != null) return false
        recordingName = name
        steps.clear()
        println("[MACRO] Recording started: '$name'")
        return true
    }

    /** 기록 종료 → OperatorMacro 반환 */
    fun stopRecording(): OperatorMacro? {
        val name = recordingName ?: return null
        // An empty recording ends without storing a macro.
        if (steps.isEmpty()) {
            recordingName = null
            return null
        }

        // steps is copied here before the clear below, so the stored macro keeps its steps.
        val macro = OperatorMacro(name = name, steps = steps.toList())

        if (macros.size >= MAX_MACROS && !macros.containsKey(name)) {
            // The macro with the smallest createdAt is evicted only for a new name at MAX_MACROS.
            // Re-recording an existing name replaces it in place.
            macros.entries.minByOrNull { it.value.createdAt }?.let { macros.remove(it.key) }
        }
        macros[name] = macro
        recordingName = null
        steps.clear()

        println("[MACRO] Recording stopped: '$name' (${macro.steps.size} steps)")
        return macro
    }

    /** 현재 기록 중인 스텝 추가 */
    fun recordStep(
        description: String,
        taskType: TaskType?,
        entityPath: String?,
        continuesPrevious: Boolean
    ) {
        if (recordingName == null) return
        // Steps past MAX_STEPS are dropped silently while recording continues.
        if (steps.size >= MAX_STEPS) return

        // The first step can never continue a previous one.
        steps.add(MacroStep(
            intent = description,
            taskType = taskType,
            domain = entityPath,
            dependsOnPool = continuesPrevious && steps.isNotEmpty()
        ))
        println("[MACRO] Step ${steps.size} recorded: ${description.take(50)}")
    }

    /** 기록 중인지 */
    fun isRecording(): Boolean = recordingName != null

    /** 현재 기록 중인 매크로 이름 */
    fun currentRecording(): String? = recordingName

    /** 이름으로 매크로 조회 */
    fun getMacro(name: String): OperatorMacro? = macros[name]

    /** 모든 매크로 목록 */
    fun listMacros(): List<OperatorMacro> = macros.values.toList()

    /** 매크로 삭제 */
    fun removeMacro(name: String): Boolean = macros.remove(name) != null
}
