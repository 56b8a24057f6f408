package io.soltemex.hazard

/**
 * SqlHazardGuard — SQL/DB 위험 감지
 *
 * db_query 및 database 툴을 검사한다.
 *
 * 탐지 대상:
 * ```
 * CRITICAL:
 *   DROP TABLE/DATABASE, TRUNCATE, DELETE without WHERE, UPDATE without WHERE
 *
 * HAZARDOUS:
 *   INSERT, UPDATE with WHERE, DELETE with WHERE, ALTER, CREATE, GRANT, REVOKE
 *
 * SAFE:
 *   SELECT
 * ```
 */
object SqlGuard : HazardGuard {

    override val name = "SqlHazardGuard"

    override fun classify(
        tool: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        // db_query: sql 파라미터 검사
        // database: action이 execute일 때만 검사
        val sql = when {
            tool == "db_query" -> params["sql"]
            tool == "database" && action == "execute" -> params["sql"]
            else -> return HazardClassification(HazardLevel.SAFE, name, "")
        } ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // SQL 주석 제거 후 판정 (-- line comment, /* block comment */)
        val stripped = stripComments(sql)
        val normalized = stripped.uppercase().replace(Regex("\\s+"), " ").trimStart()
        val firstWord = normalized.split(Regex("\\s+")).firstOrNull() ?: "UNKNOWN"

        // ── CRITICAL: 파괴적 DDL/DML ──

        // DROP TABLE/DATABASE — 영구 삭제
        if (normalized.startsWith("DROP ")) {
            return HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstWord: 영구 삭제. 되돌릴 수 없습니다."
            )
        }

        // TRUNCATE — 모든 데이터 즉시 삭제
        if (normalized.startsWith("TRUNCATE ")) {
            return HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstWord: 모든 데이터가 즉시 삭제됩니다."
            )
        }

        // DELETE without WHERE — 전체 행 삭제
        if (normalized.startsWith("DELETE ") && !hasWhereClause(normalized)) {
            return HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstWord: WHERE 없이 전체 행 삭제.",
                impactQuery = buildCountQuery(sql, "DELETE")
            )
        }

        // UPDATE without WHERE — 전체 행 변경
        if (normalized.startsWith("UPDATE ") && !hasWhereClause(normalized)) {
            return HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstWord: WHERE 없이 전체 행 변경.",
                impactQuery = buildCountQuery(sql, "UPDATE")
            )
        }

        // ── HAZARDOUS: 조건부 수정 / DDL ──

        // INSERT/REPLACE
        if (normalized.startsWith("INSERT") || normalized.startsWith("REPLACE")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 데이터가 추가됩니다."
            )
        }

        // UPDATE with WHERE (WHERE 없는 UPDATE는 위에서 CRITICAL 처리됨)
        if (normalized.startsWith("UPDATE ")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 조건에 맞는 행이 변경됩니다.",
                impactQuery = buildCountQuery(sql, "UPDATE")
            )
        }

        // DELETE with WHERE (WHERE 없는 DELETE는 위에서 CRITICAL 처리됨)
        if (normalized.startsWith("DELETE ")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 조건에 맞는 행이 삭제됩니다.",
                impactQuery = buildCountQuery(sql, "DELETE")
            )
        }

        // CREATE — 새 테이블/DB/인덱스 생성
        if (normalized.startsWith("CREATE ")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 새 객체가 생성됩니다."
            )
        }

        // ALTER — 테이블 구조 변경
        if (normalized.startsWith("ALTER ")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 테이블 구조가 변경됩니다."
            )
        }

        // GRANT/REVOKE — 권한 변경
        if (normalized.startsWith("GRANT") || normalized.startsWith("REVOKE")) {
            return HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstWord: 권한이 변경됩니다."
            )
        }

        // SELECT, WITH (CTE), EXPLAIN 등 — SAFE
        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    /**
     * WHERE 절 존재 여부 확인
     *
     * SQL 정규화된 문자열에서 WHERE 키워드 이후 조건이 있는지 검사.
     * "WHERE 1", "WHERE TRUE" 같은 항상-참 조건은 WHERE가 없는 것으로 본다.
     * 첫 번째 WHERE 위치만 보며 서브쿼리 여부는 구분하지 않음.
     */
    private fun hasWhereClause(normalizedSql: String): Boolean {
        val whereIndex = Regex("\\bWHERE\\b").find(normalizedSql)?.range?.first ?: -1
        if (whereIndex < 0) return false
        // WHERE 이후에 실제 조건이 있는지 (빈 문자열 아닌지)
        val afterWhere = normalizedSql.substring(whereIndex + 5).trim()
        return afterWhere.isNotEmpty() && !afterWhere.startsWith("1") && !afterWhere.startsWith("TRUE")
    }

    /**
     * DELETE/UPDATE를 SELECT COUNT(*)로 변환하여 영향 행 수 확인 쿼리 생성
     *
     * SQL을 파싱하지 않고 키워드 위치만으로 변환한다.
     */
    private fun buildCountQuery(sql: String, operation: String): String? {
        val cleaned = stripComments(sql)
        val upper = cleaned.uppercase().trimStart()
        return try {
            when (operation) {
                "DELETE" -> {
                    // DELETE FROM table WHERE ... → SELECT COUNT(*) FROM table WHERE ...
                    val fromIdx = upper.indexOf("FROM")
                    if (fromIdx < 0) return null
                    "SELECT COUNT(*) ${cleaned.substring(fromIdx)}"
                }
                "UPDATE" -> {
                    // UPDATE table SET ... WHERE ... → SELECT COUNT(*) FROM table WHERE ...
                    // 주석 제거된 원본(대소문자 보존)에서 같은 위치로 잘라냄
                    val tableMatch = Regex("^UPDATE\\s+(\\S+)", RegexOption.IGNORE_CASE).find(cleaned) ?: return null
                    val table = tableMatch.groupValues[1]
                    val whereIdx = Regex("\\bWHERE\\b").find(upper)?.range?.first ?: -1
                    if (whereIdx < 0) "SELECT COUNT(*) FROM $table"
                    else "SELECT COUNT(*) FROM $table ${cleaned.substring(whereIdx)}"
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * SQL 주석 제거 (-- line comment, /* block comment */)
     *
     * 위험 판정 전 실제 SQL 키워드만 추출하기 위함.
     * "-- DROP TABLE" 같은 주석 안의 키워드에 오탐하지 않도록.
     */
    private val sqlLineCommentPattern = Regex("""--.*$""", RegexOption.MULTILINE)
    private val sqlBlockCommentPattern = Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL)
    private fun stripComments(sql: String): String =
        sql.replace(sqlBlockCommentPattern, " ")
            .replace(sqlLineCommentPattern, " ")
            .trim()
}
