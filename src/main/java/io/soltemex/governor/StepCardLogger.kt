package io.soltemex.governor

/**
 * 📊 StepCard Logger (M-LOG) — 의심 구간 즉시 풍부화.
 *
 * 매 StepCard emit 시 1줄 출력:
 *   idx · source · type · status · dur · exit · title · input · output_len · output_head · thought
 *
 * 의심 신호 한계 넘으면 풀 dump:
 *   - title_len > 80
 *   - input_len > 200
 *   - output_len > 200
 *   - thought_len > 120
 *
 * 한계 미달이면 풀 dump 안 함.
 */
internal class StepCardLogger(
    private val delegate: (StepEvent) -> Unit,
) : (StepEvent) -> Unit {

    /**
     * The delegate is always called last, after logging, so each line appears before the callback
     * acts on the event.
     */
    override fun invoke(stepEvent: StepEvent) {
        val type = stepEvent.detail?.actionType ?: stepEvent.nodeType ?: "?"
        val title = stepEvent.title
        // With no detail, the fields are empty and their lengths are zero, so they never trigger a
        // full dump.
        val input = stepEvent.detail?.input ?: ""
        val output = stepEvent.detail?.output ?: ""
        val thought = stepEvent.detail?.thought ?: ""

        val titleLen = title.length
        val inputLen = input.length
        val outputLen = output.length
        val thoughtLen = thought.length

        val titleHead = title.take(80)
        // Newlines are replaced after truncation so the summary stays on one line. This means the
        // head can grow past 200 chars.
        val inputHead = input.take(200).replace("\n", " ⏎ ")
        val outputHead = output.take(200).replace("\n", " ⏎ ")
        val thoughtHead = thought.take(120).replace("\n", " ⏎ ")

        println(
            "[STEPCARD] " +
                "idx=${stepEvent.stepIndex} " +
                "src=${stepEvent.source} " +
                "type=$type " +
                "status=${stepEvent.status} " +
                "dur=${stepEvent.durationMs ?: "-"}ms " +
                "exit=${stepEvent.detail?.exitCode ?: "-"} " +
                "title='$titleHead' (titleLen=$titleLen) " +
                "input='$inputHead' (inputLen=$inputLen) " +
                "output_len=$outputLen " +
                "output_head='$outputHead' " +
                "thought='$thoughtHead' (thoughtLen=$thoughtLen)"
        )

        // 의심 신호 풀 dump — 한계 넘은 항목은 전체 내용 출력
        val needsFull = titleLen > 80 || inputLen > 200 || outputLen > 200 || thoughtLen > 120
        // Each limit equals the length of that field's head, so the full dump only prints fields
        // whose head was cut short. A 250-char output prints only 200 chars above and all 250
        // here.
        if (needsFull) {
            println("[STEPCARD-FULL-BEGIN] idx=${stepEvent.stepIndex} src=${stepEvent.source} type=$type")
            if (titleLen > 80) println("--- title (${titleLen}B) ---\n$title")
            if (inputLen > 200) println("--- input (${inputLen}B) ---\n$input")
            if (outputLen > 200) println("--- output (${outputLen}B) ---\n$output")
            if (thoughtLen > 120) println("--- thought (${thoughtLen}B) ---\n$thought")
            println("[STEPCARD-FULL-END] idx=${stepEvent.stepIndex}")
        }

        // 기존 callback 으로 전달
        delegate(stepEvent)
    }
}
