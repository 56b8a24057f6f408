package io.soltemex.hlw.runner

import io.soltemex.sandbox.SandboxManager
import io.soltemex.util.PlatformEnv
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * PLineRunner — Python Line 실행 엔진
 *
 * Python 스크립트를 실행하고 stdout의 [PLINE_STEP] 마커를 파싱하여
 * 단계별 실행을 추적한다.
 *
 * 시간 정책:
 *   - 기본 타임아웃: 300초
 *   - run() 호출 시 timeoutMs 로 override
 *
 * Python SDK는 `~/.soltemex/python` 에 자동 프로비저닝.
 */
class PLineRunner(
    private val pythonPath: String = PlatformEnv.python,
    private val defaultTimeoutMs: Long = 300_000L
) {
    data class StepInfo(
        val name: String,
        val status: String,
        val durationMs: Long = 0,
        val detail: String? = null
    )

    data class LlmDecideInfo(
        val question: String, val choice: String, val reasoning: String,
        val model: String, val latencyMs: Long, val tokens: Int
    )

    data class LlmGenerateInfo(
        val instruction: String, val model: String, val latencyMs: Long,
        val tokens: Int, val outputLen: Int
    )

    data class PLineResult(
        val exitCode: Int,
        val stdout: String,
        val stderr: String,
        val durationMs: Long,
        /** stdout 마지막 JSON 객체 (Python이 print한 결과) */
        val outputJson: JsonObject? = null,
        /** 생성된 아티팩트 목록 (workDir 내 파일) */
        val artifacts: List<String> = emptyList(),
        /** 단계별 실행 기록 ([PLINE_STEP] 마커에서 파싱) */
        val steps: List<StepInfo> = emptyList(),
        /** LLM decide() 호출 기록 */
        val llmDecisions: List<LlmDecideInfo> = emptyList(),
        /** LLM generate() 호출 기록 */
        val llmGenerations: List<LlmGenerateInfo> = emptyList()
    )

    companion object {
        /**
         * Python 설치 여부 확인
         */
        fun isAvailable(): Boolean {
            return try {
                val proc = ProcessBuilder(PlatformEnv.python, "--version")
                    .redirectErrorStream(true)
                    .start()
                // If the process is still running after 5s, exitValue throws and the catch returns
                // false.
                proc.waitFor(5, TimeUnit.SECONDS)
                proc.exitValue() == 0
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * Python 스크립트 실행 (동기)
     *
     * @param script Python 코드
     * @param variables SOLTEMEX_VAR_{KEY} 환경변수로 전달할 변수 (key 는 대문자로 변환)
     * @param userId 사용자 ID (샌드박스 식별)
     * @param sessionId 세션 ID (sessions/{sessionId}/ 작업 디렉토리)
     * @param projectId 세션이 속한 프로젝트 ID. null 이면 SOLTEMEX_PROJECT_ID 를 설정하지 않는다.
     * @param apiBase localhost API 베이스 URL (Python이 플랫폼 API 호출용)
     * @param execToken 실행 토큰 (Python이 API 인증에 사용)
     * @param timeoutMs 타임아웃 (ms)
     */
    fun run(
        script: String,
        variables: Map<String, String> = emptyMap(),
        userId: String,
        sessionId: String,
        projectId: Long? = null,
        apiBase: String = "http://localhost:${System.getenv("SOLTEMEX_PORT") ?: "8777"}",
        execToken: String = "",
        timeoutMs: Long = defaultTimeoutMs
    ): PLineResult {
        // 사용자 샌드박스 아래 sessions/{sessionId}/ 를 작업 디렉토리로 사용
        val sessionsDir = SandboxManager.instance
            .getOrCreateUserHome(userId, sessionId, projectId)
            .path
            .resolve("sessions")
            .normalize()
        val workDir = sessionsDir.resolve(sessionId).normalize()
        // Rejects any sessionId that resolves outside sessions/ or to sessions/ itself, such as
        // "../other" or ".". The require throws IllegalArgumentException before anything is
        // written.
        require(workDir.startsWith(sessionsDir) && workDir != sessionsDir) {
            "Invalid sessionId: $sessionId"
        }
        workDir.toFile().mkdirs()

        // The _pline_ prefix keeps the script out of listArtifacts. The name uses the first 8
        // characters of a random UUID, e.g. _pline_3f9a1c2e.py.
        val scriptFile = workDir.resolve("_pline_${UUID.randomUUID().toString().take(8)}.py").toFile()
        val workDirFile = workDir.toFile()

        // 실행 전 기존 파일 목록 (아티팩트 diff용)
        val preFiles = listArtifacts(workDirFile)

        try {
            scriptFile.writeText(script)

            // Python SDK 경로 탐색 (없으면 자동 프로비저닝)
            val sdkPath = findSdkDir()

            // 환경변수 구성 (시스템 환경변수 + Sandbox 변수)
            val env = mutableMapOf<String, String>()
            // The child inherits the full server environment; the SOLTEMEX_* entries set below
            // override same-named variables.
            env.putAll(System.getenv())

            // 플랫폼 API 접근 정보와 세션 식별자
            env["SOLTEMEX_API_BASE"] = apiBase
            env["SOLTEMEX_EXEC_TOKEN"] = execToken
            env["SOLTEMEX_SESSION_ID"] = sessionId
            env["SOLTEMEX_USER_ID"] = userId
            // 작업 디렉토리 경로
            env["SOLTEMEX_SANDBOX_PATH"] = workDir.toString()
            // 프로젝트 연결 시에만 설정
            if (projectId != null) {
                // Left unset when projectId is null, so the script sees no project.
                env["SOLTEMEX_PROJECT_ID"] = projectId.toString()
            }

            // Python SDK 경로 설정
            if (sdkPath != null) {
                val sep = File.pathSeparator
                val existing = env["PYTHONPATH"]?.let { "$sep$it" } ?: ""
                // The SDK goes first so its modules take precedence. Example on Unix:
                // "/home/u/.soltemex/python" plus an existing "/a" gives "/home/u/.soltemex/python:/a".
                env["PYTHONPATH"] = sdkPath + existing
            }

            // 사용자 변수를 SOLTEMEX_VAR_ 접두사로 환경변수에 주입
            for ((key, value) in variables) {
                // Keys are uppercased, e.g. "name" → SOLTEMEX_VAR_NAME. Keys that differ only in case
                // map to the same variable, and the one iterated last wins.
                env["SOLTEMEX_VAR_${key.uppercase()}"] = value
            }

            // 프로세스 빌더 — stdout/stderr 분리
            val pb = ProcessBuilder(listOf(pythonPath, scriptFile.absolutePath))
                .directory(workDir.toFile())
                .redirectErrorStream(false)
            pb.environment().putAll(env)

            val process = pb.start()
            // Taken after start(), so durationMs excludes process launch time.
            val startTime = System.currentTimeMillis()

            // 각 stdout 라인을 수집하고 마커 라인은 즉시 로깅
            val stdoutLines = Collections.synchronizedList(mutableListOf<String>())
            val stderrLines = Collections.synchronizedList(mutableListOf<String>())

            // Both pipes are drained on their own threads so the child cannot block on a full
            // stdout or stderr buffer. Daemon threads do not keep the JVM alive.
            val stdoutThread = Thread {
                process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence().forEach { line ->
                        stdoutLines.add(line)
                        // 실시간 스트리밍 파싱
                        if (line.startsWith("[PLINE_STEP]") || line.startsWith("[PLINE_LLM_")) {
                            println("[PLINE-LIVE] $line")
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            val stderrThread = Thread {
                process.errorStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence().forEach { line ->
                        stderrLines.add(line)
                        // stderr 실시간 로깅 (에러 원인 추적용)
                        if (line.contains("Error") || line.contains("Traceback")) {
                            println("[PLINE-LIVE-ERR] $line")
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            // Returns false on timeout; the process is still running at that point.
            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            val durationMs = System.currentTimeMillis() - startTime

            if (!finished) {
                // Output is read for at most 1s per stream after the kill, so lines still buffered
                // may be lost.
                process.destroyForcibly()
                // 파이프 스레드가 데이터를 읽을 시간을 잠시 준다
                stdoutThread.join(1000)
                stderrThread.join(1000)

                val stdout = synchronized(stdoutLines) { stdoutLines.joinToString("\n") }
                val stderr = synchronized(stderrLines) { stderrLines.joinToString("\n") }
                val parsedSteps = parseSteps(stdout)
                val lastStep = parsedSteps.lastOrNull()?.name ?: "none"
                val errMsg = "P Line timeout after ${timeoutMs}ms"

                println("[PLINE] Timeout after ${timeoutMs}ms: ${scriptFile.name} (lastStep=$lastStep, stdoutLines=${stdoutLines.size}, stderrLines=${stderrLines.size})")
                if (stderr.isNotBlank()) println("[PLINE-STDERR] ${stderr.takeLast(500)}")

                // A timeout yields exit code -1 with no outputJson, artifacts or LLM records.
                // Steps finished before the kill are kept.
                return PLineResult(
                    exitCode = -1,
                    stdout = stdout,
                    stderr = if (stderr.isNotBlank()) stderr else errMsg,
                    durationMs = durationMs,
                    steps = parsedSteps
                )
            }

            // Bounded wait; output the reader threads have not consumed within 3s is not included.
            stdoutThread.join(3_000)
            stderrThread.join(3_000)

            val stdout = synchronized(stdoutLines) { stdoutLines.joinToString("\n") }
            val stderr = synchronized(stderrLines) { stderrLines.joinToString("\n") }
            val exitCode = process.exitValue()

            // stdout에서 마지막 JSON 객체 추출
            val outputJson = parseOutputJson(stdout)

            // [PLINE_STEP] 마커 파싱
            val steps = parseSteps(stdout)

            // [PLINE_LLM_DECIDE] / [PLINE_LLM_GENERATE] 파싱
            val llmDecisions = parseLlmDecisions(stdout)
            val llmGenerations = parseLlmGenerations(stdout)

            // 새로 생겨난 파일들 = 아티팩트
            val postFiles = listArtifacts(workDir.toFile())
            // Only paths absent before the run count, so files the script modified or deleted are
            // not reported. Subdirectory files are included because listArtifacts walks
            // recursively.
            val artifacts = (postFiles - preFiles - setOf(scriptFile.absolutePath))

            // P Line heartbeat: 항상 로그 (에러/성공 모두)
            println("[PLINE] exit=$exitCode duration=${durationMs}ms artifacts=${artifacts.size} script=${scriptFile.name}")
            if (stderr.isNotBlank()) println("[PLINE-STDERR] $stderr")

            return PLineResult(
                exitCode = exitCode,
                stdout = stdout,
                stderr = stderr,
                durationMs = durationMs,
                outputJson = outputJson,
                artifacts = artifacts.toList(),
                steps = steps,
                llmDecisions = llmDecisions,
                llmGenerations = llmGenerations
            )

        } finally {
            // Runs on every exit path, including timeout and exceptions, so the temporary script
            // never stays in the work directory.
            scriptFile.delete()
        }
    }

    /**
     * stdout 마지막 줄에서 JSON 객체 추출
     * (print(json.dumps(...)) 패턴)
     */
    private fun parseOutputJson(stdout: String): JsonObject? {
        // 뒤에서부터 읽어서 첫 번째 유효한 JSON 객체 찾기
        val lines = stdout.lines()
        // Scans from the last line backwards, skipping marker and blank lines. The first other
        // line decides the result, so pretty-printed multi-line JSON is never found.
        for (i in lines.indices.reversed()) {
            val trimmed = lines[i].trim()
            // [PLINE_STEP], [PLINE_LLM_DECIDE] 등 마커가 아닌 라인만
            if (trimmed.startsWith("[PLINE_STEP]") || trimmed.startsWith("[PLINE_LLM_")) continue
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                // A line that looks like an object but fails to parse yields null. Earlier lines
                // are not tried.
                return try {
                    Json.parseToJsonElement(trimmed).jsonObject
                } catch (_: Exception) {
                    null
                }
            }
            // JSON이 아닌 실제 출력이 나왔으면 중단
            if (trimmed.isNotBlank()) break
        }
        return null
    }

    /**
     * Objects and arrays give null. A JSON null is a JsonPrimitive whose content is the text
     * "null", which toLongOrNull/toIntOrNull then turn into 0.
     */
    private fun JsonElement.primContent(): String? = (this as? JsonPrimitive)?.content

    /**
     * Each marker line becomes its own entry; entries are not merged by name. Steps whose status
     * is "running" are dropped, so only finished markers remain.
     */
    private fun parseSteps(stdout: String): List<StepInfo> {
        val prefix = "[PLINE_STEP]"
        return stdout.lines()
            .filter { it.startsWith(prefix) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(prefix)).jsonObject
                    // A marker without a name is dropped rather than recorded.
                    val name = json["name"]?.primContent() ?: return@mapNotNull null
                    StepInfo(
                        name = name,
                        status = json["status"]?.primContent() ?: "unknown",
                        durationMs = json["duration_ms"]?.primContent()?.toLongOrNull() ?: 0,
                        detail = json["detail"]?.primContent()
                    )
                } catch (_: Exception) { null }
            }
            // 진행 중("running") 마커는 제외
            .filter { it.status != "running" }
    }

    /**
     * Missing fields become "" or 0, and malformed lines are skipped. These keys are camelCase
     * (latencyMs), unlike duration_ms in step markers.
     */
    private fun parseLlmDecisions(stdout: String): List<LlmDecideInfo> {
        val prefix = "[PLINE_LLM_DECIDE]"
        return stdout.lines()
            .filter { it.startsWith(prefix) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(prefix)).jsonObject
                    LlmDecideInfo(
                        question = json["question"]?.primContent() ?: "",
                        choice = json["choice"]?.primContent() ?: "",
                        reasoning = json["reasoning"]?.primContent() ?: "",
                        model = json["model"]?.primContent() ?: "",
                        latencyMs = json["latencyMs"]?.primContent()?.toLongOrNull() ?: 0,
                        tokens = json["tokens"]?.primContent()?.toIntOrNull() ?: 0
                    )
                } catch (_: Exception) { null }
            }
    }

    private fun parseLlmGenerations(stdout: String): List<LlmGenerateInfo> {
        val prefix = "[PLINE_LLM_GENERATE]"
        return stdout.lines()
            .filter { it.startsWith(prefix) }
            .mapNotNull { line ->
                try {
                    val json = Json.parseToJsonElement(line.removePrefix(prefix)).jsonObject
                    LlmGenerateInfo(
                        instruction = json["instruction"]?.primContent() ?: "",
                        model = json["model"]?.primContent() ?: "",
                        latencyMs = json["latencyMs"]?.primContent()?.toLongOrNull() ?: 0,
                        tokens = json["tokens"]?.primContent()?.toIntOrNull() ?: 0,
                        outputLen = json["outputLen"]?.primContent()?.toIntOrNull() ?: 0
                    )
                } catch (_: Exception) { null }
            }
    }

    /**
     * 작업 디렉토리 내 아티팩트 목록 (실행 전/후 diff용)
     */
    private fun listArtifacts(workDir: File): Set<String> {
        // A missing work directory gives an empty set, so every file found afterwards counts as
        // new.
        if (!workDir.isDirectory) return emptySet()
        return workDir.walk()
            .filter { it.isFile && !it.name.startsWith("_pline_") }
            .map { it.absolutePath }
            .toSet()
    }

    /**
     * Python SDK 경로 탐색
     *
     * 우선순위:
     * 1. $user.home/.soltemex/python/
     * 2. classpath 리소스에서 자동 생성
     * 3. /opt/soltemex/python/
     */
    private fun findSdkDir(): String? {
        // 1. $user.home/.soltemex/python/
        val userLocal = File(System.getProperty("user.home"), ".soltemex/python")
        // Any existing directory is accepted as-is, even an empty one.
        if (userLocal.isDirectory) return userLocal.absolutePath

        // 2. 자동 생성: classpath에서 soltemex/ 패키지 추출
        if (!userLocal.exists() && provisionSdk(userLocal)) return userLocal.absolutePath

        // 3. /opt/
        val opt = File("/opt/soltemex/python")
        if (opt.isDirectory) return opt.absolutePath

        return null
    }

    /**
     * 플랫폼 Python SDK 자동 프로비저닝
     *
     * classpath 리소스(/soltemex-python-sdk/)에서
     * $user.home/.soltemex/python/soltemex/ 디렉토리로 SDK 파일을 복사한다.
     */
    private fun provisionSdk(userSdkDir: File): Boolean {
        val sdkFiles = listOf(
            "__init__.py", "api.py", "client.py", "context.py",
            "llm.py", "mail.py", "pdf.py", "slack.py",
            "spreadsheet.py", "ssh.py", "webfetch.py", "word.py"
        )
        return try {
            val soltemexDir = File(userSdkDir, "soltemex")
            // The directory is created before copying, so even when nothing is copied it exists
            // and later calls return it at the first check without retrying.
            soltemexDir.mkdirs()
            var copied = 0
            for (file in sdkFiles) {
                val resource = this::class.java.getResourceAsStream("/soltemex-python-sdk/$file")
                // Resources missing from the classpath are skipped silently.
                if (resource != null) {
                    resource.use { input ->
                        File(soltemexDir, file).outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    copied++
                }
            }
            // Succeeds if at least one file was copied, even when others were missing.
            if (copied > 0) {
                println("[PLINE-SDK] Auto-provisioned $copied Python SDK files → ${soltemexDir.absolutePath}")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            println("[PLINE-SDK] Auto-provision failed: ${e.message}")
            false
        }
    }
}
