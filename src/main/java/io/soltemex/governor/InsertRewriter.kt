package io.soltemex.governor

import kotlin.text.MatchResult

internal class InsertRewriter(val tables: Set<String>) {
    var changed = false

    // 대상 테이블의 INSERT에서 id 컬럼과 각 튜플의 해당 값을 제거
    fun rewriteInsert(m: MatchResult): CharSequence {
        val table = m.groupValues[1].lowercase()
        // Table match ignores case, so tables must hold lowercase names.
        if (table !in tables) return m.value

        val colsRaw = m.groupValues[2]
        val valsRaw = m.groupValues[3]
        val tail = m.groupValues[4]

        val cols = colsRaw.split(",").map { it.trim() }
        val idx = cols.indexOfFirst { it.equals("id", ignoreCase = true) }
        if (idx < 0) return m.value  // id 없음 → 그대로 둠

        val newCols = cols.filterIndexed { i, _ -> i != idx }.joinToString(", ")

        // VALUES 튜플 분해 — nested 괄호 보존. 각 튜플에서 같은 idx 값 제거.
        // 안쪽 괄호 1단계까지 허용하는 패턴으로 nested 괄호가 있는 튜플도 한 튜플로 매칭.
        val tupleRegex = Regex("""\(([^()]*(?:\([^)]*\)[^()]*)*)\)""")
        val newTuples = tupleRegex.findAll(valsRaw).map { t ->
            val parts = parseTuple(t.groupValues[1])
            // A tuple whose value count differs from the column count is kept whole, since idx
            // would not line up.
            if (parts.size != cols.size) t.value
            else "(" + parts.filterIndexed { i, _ -> i != idx }.joinToString(", ") + ")"
        }.toList()

        // Set even if every tuple was kept unchanged.
        changed = true
        // The output keeps the table name's original case.
        return "INSERT INTO ${m.groupValues[1]} ($newCols) VALUES ${newTuples.joinToString(",\n")}$tail"
    }
}

/**
 * VALUES 튜플 본문을 값 목록으로 나눈다 — 작은따옴표 문자열('' 이스케이프 포함)과 괄호 안의 쉼표는 나누지 않는다.
 */
private fun parseTuple(body: String): List<String> {
    val parts = mutableListOf<String>()
    val cur = StringBuilder()
    var depth = 0
    var inQuote = false
    var i = 0
    while (i < body.length) {
        val c = body[i]
        when {
            inQuote && c == '\'' && i + 1 < body.length && body[i + 1] == '\'' -> { cur.append("''"); i++ }
            c == '\'' -> { inQuote = !inQuote; cur.append(c) }
            !inQuote && c == '(' -> { depth++; cur.append(c) }
            !inQuote && c == ')' -> { depth--; cur.append(c) }
            !inQuote && depth == 0 && c == ',' -> { parts += cur.toString().trim(); cur.clear() }
            else -> cur.append(c)
        }
        i++
    }
    parts += cur.toString().trim()
    return parts
}
