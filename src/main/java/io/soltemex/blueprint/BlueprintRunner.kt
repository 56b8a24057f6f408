package io.soltemex.blueprint

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.Executor
import io.soltemex.runner.RetryPolicy
import io.soltemex.runner.StepRunner
import io.soltemex.sandbox.SwissKnifeContextRegistry
import java.util.UUID

/**
 * Blueprint 실행기
 *
 * Blueprint를 받아 StepRunner로 실행합니다.
 * SwissKnifeContextRegistry를 통한 SwissKnifeContext 전달 지원
 */
class BlueprintRunner(
    val executor: Executor,
    private val retryPolicy: RetryPolicy = RetryPolicy.default()
) {
    /**
     * One StepRunner per instance, built from the constructor's executor and policy and reused by
     * every execute call.
     */
    private val runner = StepRunner.create(executor, retryPolicy)

    /**
     * Blueprint 실행
     *
     * @param blueprint 실행할 Blueprint
     * @param executionId 실행 ID (없으면 자동 생성)
     * @param swissKnifeContextKey SwissKnifeContextRegistry의 컨텍스트 키
     * @param onOutputChunk 출력 청크 콜백
     * @return BlueprintResult
     */
    suspend fun execute(
        blueprint: Blueprint,
        executionId: String = UUID.randomUUID().toString(),
        swissKnifeContextKey: String? = null,
        onOutputChunk: ((line: String) -> Unit)? = null
    ): BlueprintResult {
        // ExecutionContext 생성
        val context = ExecutionContext.create(
            executionId = executionId,
            planId = blueprint.blueprintId,
            requestId = executionId
        )

        // SwissKnifeContext 전달
        if (swissKnifeContextKey != null) {
            // An unknown key is not an error; the steps simply run without this resource.
            val swissKnifeContext = SwissKnifeContextRegistry.get(swissKnifeContextKey)
            if (swissKnifeContext != null) {
                context.putResource("swissKnifeContext", swissKnifeContext)
            }
        }

        // 출력 청크 콜백 전달
        if (onOutputChunk != null) {
            // The callback reaches the steps only as a context resource under this string key.
            context.putResource("onOutputChunk", onOutputChunk)
        }

        // Blueprint → ExecutionStep 변환 → StepRunner 실행
        val executionSteps = blueprint.toExecutionSteps()
        val report = runner.execute(executionSteps, context)

        // The same context handed to the runner is returned with the report, so the caller can
        // inspect it after the run.
        return BlueprintResult(
            blueprintId = blueprint.blueprintId,
            runnerResult = report,
            context = context
        )
    }

    /**
     * 소스 문자열로 Blueprint 실행
     *
     * @param source Blueprint 소스 문자열
     * @param executionId 실행 ID (없으면 자동 생성)
     * @return BlueprintResult
     */
    suspend fun executeSource(
        source: String,
        executionId: String = UUID.randomUUID().toString(),
        swissKnifeContextKey: String? = null
    ): BlueprintResult {
        val blueprint = Blueprint.parse(source)
        // No output-chunk callback is passed, so runs started from source never get an
        // onOutputChunk resource.
        return execute(blueprint, executionId, swissKnifeContextKey)
    }

    companion object {
        /** BlueprintRunner 생성 */
        fun create(executor: Executor): BlueprintRunner = BlueprintRunner(executor)

        fun create(
            executor: Executor,
            retryPolicy: RetryPolicy
        ): BlueprintRunner = BlueprintRunner(executor, retryPolicy)
    }
}
