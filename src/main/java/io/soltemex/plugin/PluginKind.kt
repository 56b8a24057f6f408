package io.soltemex.plugin

/**
 * 플러그인이 제공하는 기능 종류.
 */
enum class PluginKind {
    /** ExecutionStep.PluginStep 액션 실행 (tool / pline) */
    ACTION,
    /** 채팅 채널 수신 (InletListener) */
    INLET
}
