package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.ExecRequest
import io.soltemex.server.dto.session.ExecResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.PlatformEnv
import java.nio.file.Files
import kotlin.ranges.coerceIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 세션 내 명령 실행 라우트
 *
 * 특징:
 * - 세션 스코프 bash exec (임의 명령 실행)
 * - Session 소속 검증 필수
 * - sandbox 외부 작업 디렉터리 차단
 * - HOME → sandbox 경로
 * - 타임아웃 1~30초
 * - stdout 512KB 캡처
 */
fun Route.execRoute() {
    post {
        val principal = call.principal<UserPrincipal>()!!
        val sessionId = call.parameters["id"]!!

        val request = call.receive<ExecRequest>()

        // 1. command 비어있으면 400
        if (request.command.isBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            return@post call.respond(ApiResponse.error<Unit>(
                ApiError(code = "MISSING_COMMAND", message = "Command is required")
            ))
        }

        // 2. 세션 소유권 검증
        val userId = principal.userId
        if (!ServiceRegistry.sessionManager.isOwnedBy(userId, sessionId)) {
            call.response.status(HttpStatusCode.Forbidden)
            return@post call.respond(ApiResponse.error<Unit>(
                ApiError(code = "FORBIDDEN", message = "Not session owner")
            ))
        }

        // 3. 샌드박스 조회/확보
        val sandbox = getSandbox(userId, sessionId)
        if (sandbox == null) {
            call.response.status(HttpStatusCode.NotFound)
            return@post call.respond(ApiResponse.error<Unit>(
                ApiError(code = "SANDBOX_NOT_FOUND", message = "No sandbox for this session")
            ))
        }

        // 4. workingDir 검증
        val resolvedCwd = getSandboxPath(sandbox, sessionId, request.workingDir)
        if (resolvedCwd == null || !Files.isDirectory(resolvedCwd)) {
            call.response.status(HttpStatusCode.Forbidden)
            return@post call.respond(ApiResponse.error<Unit>(
                ApiError(code = "PATH_ESCAPE", message = "Working directory outside sandbox")
            ))
        }

        // 5. 타임아웃 클램핑 (1~30)
        val timeout = request.timeout.coerceIn(1, 30)
        val maxStdout = 512 * 1024

        // 6. ProcessBuilder 생성 (bash -c 로 명령 실행)
        val startTime = System.currentTimeMillis()
        var timedOut = false
        val userHome = System.getProperty("user.home") ?: System.getenv("HOME") ?: "/tmp"

        // Python 버전 동적 감지
        val pythonVersion = try {
            val pb = ProcessBuilder(PlatformEnv.python, "-c", "import sys; print(f'{sys.version_info.major}.{sys.version_info.minor}')")
                .start()
            pb.inputStream.bufferedReader().readText().trim()
        } catch (_: Exception) { "3" }
        val userSitePackages = "$userHome/.local/lib/python$pythonVersion/site-packages"

        val pb = ProcessBuilder(PlatformEnv.bashExecutable, "-c", request.command)
            .directory(resolvedCwd.toFile())
            .redirectErrorStream(false)
        pb.environment().apply {
            put("HOME", sandbox.path.toString())
            val currentPath = this["PYTHONPATH"] ?: ""
            val pythonPathValue = if (currentPath.isNotEmpty()) "$userSitePackages:$currentPath" else userSitePackages
            put("PYTHONPATH", pythonPathValue)
        }

        val process = pb.start()

        // 7. stdout/stderr 수집 (타임아웃 적용)
        // 블로킹 읽기는 코루틴 취소로 멈추지 않으므로, 타임아웃이 지나면 프로세스와 그 자식들을
        // 종료한다. 출력 파이프의 쓰는 쪽이 모두 닫혀 읽기가 끝나고, 그때 응답이 나간다.
        // (Process.destroyForcibly 는 읽는 중인 스트림까지 닫아 IOException 이 나므로 ProcessHandle 로 종료)
        val result = coroutineScope {
            val watchdog = launch {
                delay(timeout * 1000L)
                timedOut = true
                process.descendants().forEach { it.destroyForcibly() }
                process.toHandle().destroyForcibly()
            }
            val collector = AsyncProcessOutputCollector(process, maxStdout)
            collector.runSuspend().also { watchdog.cancel() }
        }.takeUnless { timedOut }

        // 8. 응답 구성
        val elapsed = System.currentTimeMillis() - startTime
        if (result == null) {
            timedOut = true
            process.destroyForcibly()
        }
        val (stdout, stderr, exitCode) = result ?: Triple("", "Process killed after ${timeout}s timeout", -1)

        call.respond(ApiResponse.success(
            ExecResponse(
                stdout = stdout,
                stderr = stderr,
                exitCode = exitCode,
                timedOut = timedOut,
                elapsed = elapsed
            )
        ))
    }
}
