/*
 * Converts the successful entries of a recorded execution trace into a manual-trigger workflow
 * with a single linear chain of nodes. One pass over the entries adds an Act node per entry. It
 * adds a Transform node after a login call, and after an API call whose body looks like JSON. A
 * local variable carries the output name of the most recent node into the input of the next, which
 * links the chain. Helpers derive node ids, descriptions and step parameters. Sandbox paths in the
 * parameters are rewritten into placeholder variables using the root directory from SandboxManager
 * at conversion time.
 */
package io.soltemex.hlw.runner

import io.soltemex.governor.ExecutionTrace
import io.soltemex.governor.ExecutionTraceEntry
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwTrigger
import io.soltemex.hlw.model.HlwTriggerType
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.TransformHint
import io.soltemex.sandbox.SandboxManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.URI
import java.util.UUID

/**
 * TraceConverter — ExecutionTrace를 HlwWorkflow로 변환
 *
 * 변환 규칙:
 *   - entry -> Act 노드 (1 entry = 1 act)
 *   - dependsOn -> 연속 체인 (entry[i] -> entry[i+1])
 *   - 로그인 API_CALL -> Act + 토큰 추출 Transform
 *   - response body에 JSON 데이터 -> Transform(EXTRACT) 추가
 */
object TraceConverter {

    /**
     * ExecutionTrace -> HlwWorkflow 변환
     *
     * @param workflowName 변환된 워크플로우 이름 (null이면 trace.intent 사용)
     * @return 변환된 HlwWorkflow
     */
    fun toWorkflow(
        trace: ExecutionTrace,
        workflowName: String? = null
    ): HlwWorkflow {
        // Failed entries are dropped, so the chain and the entry count in the description cover
        // only successful steps.
        val entries = trace.getSuccessfulEntries()
        // An empty result throws IllegalArgumentException instead of returning an empty workflow.
        require(entries.isNotEmpty()) { "No successful trace entries to convert" }

        val nodes = mutableListOf<HlwNode>()
        // Despite its name, this holds the output variable of whichever node came last, not only
        // auth tokens. The first node gets null input.
        var lastAuthId: String? = null

        for (entry in entries) {
            // The suffix is the node count so far, which includes Transform nodes. For example,
            // after a login (Act + Transform), the next API call gets suffix 2.
            val nodeId = stepName(entry, nodes.size)

            when (entry.executorType) {
                "API_CALL" -> {
                    // Login detection uses only the URL path suffix, never the method or the body.
                    val isLogin = isLoginCall(entry)

                    if (isLogin) {
                        // 로그인 호출 -> Act 노드 (실제 로그인 요청)
                        val outputVar = "login_result"
                        nodes.add(HlwNode.Act(
                            id = nodeId,
                            description = describeCall(entry),
                            step = buildParams(entry),
                            input = lastAuthId,
                            output = outputVar,
                            onError = "abort"  // 로그인 실패는 치명적
                        ))

                        // 로그인 응답에서 토큰 추출하는 Transform
                        val tokenVar = "auth_token"
                        // Always added after a login Act, whether or not the response holds a
                        // token.
                        nodes.add(HlwNode.Transform(
                            id = "extract-token",
                            description = "Parse the body field of the login response as JSON, then extract the accessToken field as a string",
                            hint = TransformHint.EXTRACT,
                            input = outputVar,
                            output = tokenVar
                        ))
                        // Only the next node receives auth_token as input, because every branch
                        // overwrites this variable.
                        lastAuthId = tokenVar
                    } else {
                        // 일반 API 호출
                        val outputVar = "api_result_${nodes.size}"
                        nodes.add(HlwNode.Act(
                            id = nodeId,
                            description = describeCall(entry),
                            step = buildParams(entry),
                            input = lastAuthId,
                            output = outputVar,
                            onError = "retry:2"
                        ))
                        // When the body is JSON, the next node reads the extracted data. Otherwise
                        // it reads the raw call result.
                        lastAuthId = if (hasJsonBody(entry)) {
                            // 응답에 데이터가 있으면 Transform 추가
                            val dataVar = "data_${nodes.size}"
                            nodes.add(HlwNode.Transform(
                                id = "extract-${nodeId}",
                                description = "Parse the body field of the API response as JSON to extract the data",
                                hint = TransformHint.EXTRACT,
                                input = outputVar,
                                output = dataVar
                            ))
                            dataVar
                        } else {
                            outputVar
                        }
                    }
                }

                "PLUGIN" -> {
                    // Same chaining as the other Act nodes, but it uses the entry's own
                    // description and the default onError.
                    val outputVar = "plugin_result_${nodes.size}"
                    nodes.add(HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildParams(entry),
                        input = lastAuthId,
                        output = outputVar
                    ))
                    lastAuthId = outputVar
                }

                "FILE_WRITE" -> {
                    val outputVar = "file_result_${nodes.size}"
                    nodes.add(HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildParams(entry),
                        input = lastAuthId,
                        output = outputVar
                    ))
                    lastAuthId = outputVar
                }

                else -> {
                    // 기타 실행기 유형
                    val outputVar = "result_${nodes.size}"
                    nodes.add(HlwNode.Act(
                        id = nodeId,
                        description = entry.description,
                        step = buildParams(entry),
                        input = lastAuthId,
                        output = outputVar
                    ))
                    lastAuthId = outputVar
                }
            }
        }

        // Precedence runs from the explicit name, to the trace intent, to the fixed fallback.
        val name = workflowName ?: trace.intent ?: "crystallized-workflow"
        // Eight characters of a random UUID, so converting the same trace twice yields different
        // ids.
        val uuid = UUID.randomUUID().toString().take(8)
        val workflowId = "crystal-${uuid}"

        return HlwWorkflow(
            id = workflowId,
            name = name,
            description = "Execute-First에서 결정화된 워크플로우 (${entries.size}개 실행 기록 기반, LLM 0회)",
            trigger = HlwTrigger(type = HlwTriggerType.MANUAL),
            nodes = nodes
        )
    }

    // ===================================================================
    //  Helpers
    // ===================================================================

    /**
     * 노드 ID 생성: 로그인 호출, URL 경로의 마지막 세그먼트, 실행기 유형 순으로 사용
     */
    private fun stepName(entry: ExecutionTraceEntry, index: Int): String {
        // A string that URI.create rejects yields null here, and the executor-type name is used
        // instead.
        val urlPath = entry.url?.let {
            try {
                URI.create(it).path
            } catch (_: Exception) {
                null
            }
        }

        // Checked first, so a login URL never gets a path-segment name. Its suffix is the entry's
        // traceIndex rather than the node position.
        if (isLoginCall(entry)) {
            // The recorded traceIndex is used, not the list position.
            return "login-${entry.traceIndex}"
        }
        if (urlPath != null) {
            // For example, "/api/v1/users/" splits into "", "api", "v1", "users", "", and the last
            // non-blank piece gives "users-3". A path of "/" falls back to "api-3".
            val lastSegment = urlPath.split("/").lastOrNull { it.isNotBlank() } ?: "api"
            return "$lastSegment-$index"
        }
        // Reached when there is no URL, or when its path could not be obtained.
        return "${entry.executorType.lowercase()}-$index"
    }

    /**
     * URL 경로가 로그인 엔드포인트 패턴으로 끝나는지 검사
     */
    private fun isLoginCall(entry: ExecutionTraceEntry): Boolean {
        val url = entry.url ?: return false
        // If parsing fails, the whole URL string, query included, is matched against the suffixes.
        val urlPath = try {
            URI.create(url).path
        } catch (_: Exception) { url }

        // This is a suffix match, so "/user/login" and "/v2/auth/signin" count as logins. A query
        // string does not affect the match once parsing has removed it.
        return loginPaths.any { urlPath.endsWith(it) }
    }

    /**
     * 로그인 엔드포인트 패턴
     */
    private val loginPaths = listOf(
        "/auth/login", "/auth/signin",
        "/login", "/oauth/token"
    )

    private fun hasJsonBody(entry: ExecutionTraceEntry): Boolean {
        // A missing result, missing body field or JSON null body returns false. The body must be a
        // JSON primitive, since jsonPrimitive throws IllegalArgumentException for an object or
        // array.
        val body = entry.result?.get("body")?.jsonPrimitive?.contentOrNull ?: return false
        // Only the first non-whitespace character is checked. The body is not validated as JSON.
        return body.trimStart().startsWith("{") || body.trimStart().startsWith("[")
    }

    private fun describeCall(entry: ExecutionTraceEntry): String {
        val method = entry.method ?: "CALL"
        val url = entry.url ?: "unknown"
        // Only the presence of the header matters. The description always shows the {auth_token}
        // placeholder, never the recorded value.
        val hasAuth = entry.params["headers"]?.jsonObject?.get("Authorization")?.jsonPrimitive?.contentOrNull != null

        return if (hasAuth) {
            "$method $url with header Authorization: Bearer {auth_token}"
        } else {
            "$method $url"
        }
    }

    private fun buildParams(entry: ExecutionTraceEntry): JsonObject {
        return buildJsonObject {
            // The resulting step has the shape {"type": executorType, "params": {...}}.
            put("type", entry.executorType)
            putJsonObject("params") {
                // Every value becomes a string. Numbers such as 5 become "5", and nested objects
                // or arrays become their JSON text. Quotes are removed only when present at both
                // ends.
                entry.params.forEach { (key, value) ->
                    put(key, redactPaths(value.toString().removeSurrounding("\"")))
                }
            }
        }
    }

    /**
     * soltemex 경로를 환경 변수로 대체
     */
    private fun redactPaths(text: String): String {
        var result = text
        // The root is read once per parameter value, so SandboxManager.instance must be available
        // whenever parameters are built.
        val soltemexRoot = SandboxManager.instance.getRootDirectory().toString()
        // In the replacement, "\\\$" becomes a backslash-dollar that Regex.replace reads as a
        // literal '$'. For example, "<root>/shared/12/data/a.csv" becomes "$SOLTEMEX_DATA/a.csv".
        result = Regex("$soltemexRoot/shared/\\d+/data/").replace(result, "\\\$SOLTEMEX_DATA/")
        result = Regex("$soltemexRoot/shared/\\d+/scripts/").replace(result, "\\\$SOLTEMEX_SCRIPTS/")
        // The run directory segment may be any name without a slash, so each run's output folder
        // maps to the same placeholder.
        result = Regex("$soltemexRoot/shared/\\d+/runs/[^/]+/output/").replace(result, "\\\$SOLTEMEX_OUTPUT/")
        // The user segment must match \w+, so names containing characters such as '-' or '.' are
        // left unreplaced.
        result = Regex("$soltemexRoot/home/\\w+/projects/").replace(result, "\\\$SOLTEMEX_PROJECTS/")
        // 일반 문자열 치환이므로 '$'를 이스케이프하지 않음
        result = result.replace("/tmp/", "\$SOLTEMEX_TMP/")
        // The /tmp/ replacement runs last and applies anywhere in the text, not only under the
        // sandbox root.
        return result
    }
}
