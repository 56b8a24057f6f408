package io.soltemex.plugin

import io.soltemex.execution.Executor
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender

/**
 * 플러그인 계약. 플러그인 jar 가 구현하고 META-INF/services/io.soltemex.plugin.Plugin 에 등록한다.
 */
interface Plugin {
    /** 플러그인 이름 (소문자, 예: "slack") */
    val name: String

    val kinds: Set<PluginKind>

    /** ACTION 플러그인의 액션 목록 */
    val actions: List<PluginAction> get() = emptyList()

    /** PluginStep 을 실행할 Executor */
    fun createExecutor(): Executor

    /** INLET 플러그인: 채널 설정으로 수신기를 만든다 (INLET 이 아니면 null) */
    fun createInletListener(
        config: InletConfig,
        onEvent: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener? = null
}
