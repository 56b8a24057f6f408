/*
 * Keeps notifications in a process-local concurrent map keyed by id. Queries scan every stored
 * value, filter by user and sort newest first by createdAt. Read flags are set in place on the
 * stored objects, so a Notification returned earlier also shows the change. No entry is ever
 * removed.
 */
package io.soltemex.server.background

import java.util.concurrent.ConcurrentHashMap

/**
 * 알림 저장소 (메모리)
 */
object NotificationStore {
    private val notifications = ConcurrentHashMap<String, Notification>()

    fun save(notification: Notification) {
        // A second save with the same id replaces the earlier entry.
        notifications[notification.id] = notification
    }

    /**
     * 사용자의 미읽음 알림 (최신순)
     */
    fun findUnreadByUser(userId: String): List<Notification> {
        return notifications.values
            .filter { it.userId == userId && !it.read }
            .sortedByDescending { it.createdAt }
    }

    /**
     * 모든 알림 (읽음 포함, 최신순, 최대 N개)
     */
    fun findRecentByUser(userId: String, limit: Int = 50): List<Notification> {
        // Sorting before take keeps the newest entries: with 80 stored and limit 50, the 50 most
        // recent come back.
        return notifications.values
            .filter { it.userId == userId }
            .sortedByDescending { it.createdAt }
            .take(limit)
    }

    /**
     * 읽음 처리
     */
    fun markRead(notificationId: String): Boolean {
        // An unknown id returns false and changes nothing.
        val notif = notifications[notificationId] ?: return false
        notif.read = true
        return true
    }

    /**
     * 사용자의 전체 알림 읽음 처리
     */
    fun markAllReadByUser(userId: String) {
        notifications.values
            .filter { it.userId == userId }
            .forEach { it.read = true }
    }
}
