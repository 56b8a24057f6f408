package io.soltemex.governor

/**
 * 매크로 한 스텝 — [Step]의 다른 이름 (Step.toString도 MacroStep으로 표시한다).
 */
typealias MacroStep = Step
