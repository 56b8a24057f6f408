package io.soltemex.governor.routine

/**
 * ═══════════════════════════════════════════════════════════════
 * RoutineRunner
 *
 * Runs the registered routines for a given context.
 * Errors are logged and swallowed.
 *
 * Registered by default:
 *   - IntegrityCheckRoutine
 *   - DefaultRoutine
 * ═══════════════════════════════════════════════════════════════
 */
class RoutineRunner {

    private val registered = mutableListOf<Routine>()

    init {
        register(IntegrityCheckRoutine())
        register(DefaultRoutine())
    }

    fun register(routine: Routine) {
        registered += routine
        println("[ROUTINE-RUNNER] Registered: ${routine.id} (${routine.type})")
    }

    fun getRoutines(): List<Routine> = registered.toList()

    /**
     * Run applicable routines for the given context.
     * Errors are caught and logged — never propagated to caller.
     *
     * @return list of results from executed routines (empty if none applied)
     */
    suspend fun runRoutines(context: RoutineContext): List<RoutineResult> {
        val results = mutableListOf<RoutineResult>()

        for (routine in registered) {
            try {
                if (routine.isApplicable(context)) {
                    println("[ROUTINE-RUNNER] Activating: ${routine.id}")
                    val result = routine.execute(context)
                    results.add(result)
                    println("[ROUTINE-RUNNER] ${routine.id}: ${if (result.success) "OK" else "FAIL"} (${result.fixes} fixes)")
                }
            } catch (e: Exception) {
                println("[ROUTINE-RUNNER] ${routine.id} error: ${e.message}")
                results.add(RoutineResult(
                    routineId = routine.id,
                    success = false,
                    summary = "루틴 실행 오류: ${e.message}"
                ))
            }
        }

        return results
    }

    /**
     * Join routine results, separated by blank lines.
     * Returns null if no results to report.
     */
    fun summarize(results: List<RoutineResult>): String? {
        if (results.isEmpty()) return null
        return results.joinToString("\n\n") { it.summary }
    }
}
