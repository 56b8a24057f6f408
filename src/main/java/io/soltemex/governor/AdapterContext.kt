package io.soltemex.governor

/**
 * 외부 어댑터(플러그인/서비스)에 넘길 지시 — 대상 어댑터 id와 지시문.
 */
data class AdapterContext(val adapterId: String, val instruction: String)
