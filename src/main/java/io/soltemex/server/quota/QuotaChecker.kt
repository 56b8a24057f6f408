package io.soltemex.server.quota

import io.soltemex.audit.AuditLog
import io.soltemex.platform.store.PlatformStore
import java.sql.SQLException

/**
 * QuotaChecker — 프로젝트/멤버 단위 요청 및 크레딧 쿼터 체크
 *
 * 소비량은 AuditLog 조회로 계산한다.
 */
object QuotaChecker {

    private val defaultDailyLimit: Int = System.getenv("SOLTEMEX_DEFAULT_DAILY_LIMIT")?.toIntOrNull() ?: 500

    /**
     * 프로젝트 단위 일일 요청 쿼터 체크
     *
     * 정책이 없으면 제한 없음.
     *
     * @param projectId 프로젝트 ID
     * @param store PlatformStore
     * @param audit AuditLog (요청 카운트 조회용)
     * @param korean 한국어 메시지 여부
     */
    fun checkProjectDailyRequests(
        projectId: Long, store: PlatformStore?, audit: AuditLog?, korean: Boolean = true
    ): AccessDecision {
        if (store == null) return AccessDecision(allowed = true)
        val policy = store.findProjectPolicy(projectId)
            ?: return AccessDecision(allowed = true)  // 정책 없음

        val maxPerDay = policy.maxRequestsPerDay ?: return AccessDecision(allowed = true)
        if (audit == null) return AccessDecision(allowed = true)

        val todayStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
        val requestCount = audit.countProjectRequests(projectId, todayStart)

        return if (requestCount >= maxPerDay) {
            AccessDecision(
                allowed = false,
                error = if (korean) "일일 요청 한도 초과 ($requestCount/$maxPerDay)"
                        else "Daily request limit exceeded ($requestCount/$maxPerDay)",
                current = requestCount,
                quota = maxPerDay
            )
        } else {
            AccessDecision(allowed = true, current = requestCount, quota = maxPerDay)
        }
    }

    /**
     * 프로젝트 단위 쿼터 체크 (요청 쿼터 + 크레딧 쿼터)
     *
     * 정책이 없으면 항상 허용.
     *
     * 프로젝트 총합 쿼터를 항상 체크.
     * 멤버별 쿼터는 memberId가 non-null일 때만 체크.
     *
     * @param projectId 프로젝트 ID
     * @param memberId 비즈니스 멤버 식별자 (null이면 멤버별 쿼터 스킵)
     * @param store PlatformStore
     * @param audit AuditLog (소비량 조회용)
     * @param korean 한국어 메시지 여부
     */
    /**
     * check order = daily_credits → monthly_credits → member_credits → member_requests
     */
    @Throws(SQLException::class)
    fun checkProjectQuotas(
        projectId: Long,
        memberId: String?,
        store: PlatformStore?,
        audit: AuditLog?,
        korean: Boolean = true
    ): AccessDecision {
        if (store == null || audit == null) return AccessDecision(allowed = true)
        val policy = store.findProjectPolicy(projectId)
            ?: return AccessDecision(allowed = true)  // 정책 없음

        val todayStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant()
        val monthStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
            .withDayOfMonth(1)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant()

        // ── 1. 프로젝트 일일 총 크레딧 (daily_credits) ──
        val maxDailyCredits = policy.maxCreditsPerDay
        if (maxDailyCredits != null) {
            val used = audit.sumProjectCredits(projectId, todayStart)
            if (used >= maxDailyCredits) {
                return AccessDecision(
                    allowed = false,
                    error = if (korean) "프로젝트 일일 크레딧 한도 초과 (\u24CC $used / $maxDailyCredits)"
                            else "Project daily credit limit exceeded (\u24CC $used / $maxDailyCredits)",
                    current = used,
                    quota = maxDailyCredits.toInt()
                )
            }
        }

        // ── 2. 프로젝트 월간 총 크레딧 (monthly_credits) ──
        val maxMonthlyCredits = policy.maxCreditsPerMonth
        if (maxMonthlyCredits != null) {
            val used = audit.sumProjectCredits(projectId, monthStart)
            if (used >= maxMonthlyCredits) {
                return AccessDecision(
                    allowed = false,
                    error = if (korean) "프로젝트 월간 크레딧 한도 초과 (\u24CC $used / $maxMonthlyCredits)"
                            else "Project monthly credit limit exceeded (\u24CC $used / $maxMonthlyCredits)",
                    current = used,
                    quota = maxMonthlyCredits.toInt()
                )
            }
        }

        // ── 3. 멤버 일일 크레딧 한도 (member_credits) ──
        if (memberId != null) {
            val maxMemberCredits = policy.maxCreditsPerDayPerMember
            if (maxMemberCredits != null) {
                val used = audit.sumMemberCredits(projectId, memberId, todayStart)
                if (used >= maxMemberCredits) {
                    return AccessDecision(
                        allowed = false,
                        error = if (korean) "멤버 일일 크레딧 한도 초과 (\u24CC $used / $maxMemberCredits)"
                                else "Member daily credit limit exceeded (\u24CC $used / $maxMemberCredits)",
                        current = used,
                        quota = maxMemberCredits.toInt()
                    )
                }
            }
        }

        // ── 4. 멤버 일일 요청 한도 (member_requests, 건수 기반) ──
        if (memberId != null) {
            val maxPerMember = policy.maxRequestsPerDayPerMember
            if (maxPerMember != null) {
                val used = audit.countMemberRequests(projectId, memberId, todayStart)
                if (used >= maxPerMember) {
                    return AccessDecision(
                        allowed = false,
                        error = if (korean) "멤버 일일 요청 한도 초과 ($used/$maxPerMember)"
                                else "Member daily request limit exceeded ($used/$maxPerMember)",
                        current = used,
                        quota = maxPerMember
                    )
                }
            }
        }

        return AccessDecision(allowed = true)
    }

    /**
     * 동기적 일일 요청 쿼터 체크 (audit 기반)
     * AuditLog.flush() 후 DB 쿼리로 당일 요청 건수를 직접 확인.
     *
     * @param memberId 비즈니스 멤버 식별자 (null 불가 — 각 멤버 독립 쿼터 추적)
     * @param projectId 프로젝트 ID (null이면 기본 일일 한도로 체크)
     * @param store PlatformStore (정책 조회용)
     * @param audit AuditLog (요청 카운트 조회용)
     */
    fun checkDailyRequests(
        memberId: String, projectId: Long?,
        store: PlatformStore?, audit: AuditLog?, korean: Boolean = true
    ): AccessDecision {
        // 프로젝트가 있으면 프로젝트 쿼터로 위임
        if (projectId != null && store != null) {
            return checkProjectDailyRequests(projectId, store, audit, korean)
        }

        // 그 외: 현재 요청 기록 후 당일 총 건수를 기본 한도와 비교
        if (audit == null) return AccessDecision(allowed = true)

        val todayStart = java.time.LocalDate.now(java.time.ZoneOffset.UTC)
            .atStartOfDay(java.time.ZoneOffset.UTC).toInstant()

        // 현재 요청 기록
        audit.record(
            io.soltemex.audit.AuditRecord(
                executionPath = io.soltemex.audit.AuditAction.DIRECT_HLW_API,
                memberId = memberId,
                timestamp = todayStart
            )
        )

        // flush → search 순서로 동기 DB 접근 (현재 요청 포함 당일 총 건수)
        audit.flush()

        // 한도보다 한 건 더 읽어야 초과를 알 수 있다
        val orgEntries = audit.query(
            io.soltemex.audit.AuditEntry(memberId = memberId, timestamp = todayStart, limit = defaultDailyLimit + 1)
        )
        val majorityCount = orgEntries.size.toLong()

        // 현재 요청이 이미 세어졌으므로, 한도 N 이면 N 번째 요청까지 허용하고 그 다음부터 거절
        return if (majorityCount > defaultDailyLimit) {
            AccessDecision(
                allowed = false,
                error = if (korean) "일일 요청 한도 초과 ($majorityCount/$defaultDailyLimit)"
                        else "Daily request limit exceeded ($majorityCount/$defaultDailyLimit)",
                current = majorityCount,
                quota = defaultDailyLimit
            )
        } else {
            AccessDecision(allowed = true, current = majorityCount, quota = defaultDailyLimit)
        }
    }
}
