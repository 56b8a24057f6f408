/*
 * Severity levels, declared from least to most severe.
 */
package io.soltemex.dacs

/** 위험도 수준 */
enum class RiskLevel {
    INFO,
    CAUTION,
    WARNING,
    CRITICAL,
}
