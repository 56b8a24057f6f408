package io.soltemex.server.config

import io.soltemex.platform.crypto.MetaStore
import io.soltemex.util.PlatformEnv
import io.soltemex.util.PythonPackages

/**
 * Edition 체계
 *
 * MetaStore 없음: COMMUNITY_DESKTOP
 * is_desktop=false: SAAS
 * is_desktop=true:
 *   유효한 라이선스 키 → PRO_DESKTOP
 *   그 외              → COMMUNITY_DESKTOP
 */
enum class Edition {
    /** 웹 서비스 */
    SAAS,
    /** 일반 웹 서비스 */
    STANDARD_SAAS,
    /** 프리미엄 웹 서비스 */
    PRO_SAAS,
    /** 사내 배포 */
    ENTERPRISE,
    /** 로컬 앱 (라이선스 없음) */
    COMMUNITY_DESKTOP,
    /** 라이선스 로컬 앱 */
    PRO_DESKTOP;

    companion object {
        @Volatile
        var current: Edition = COMMUNITY_DESKTOP
            private set

        /**
         * 에디션 초기화.
         * MetaStore.isDesktop → 라이선스 검증 → 결정.
         */
        fun initialize(store: MetaStore?) {
            current = resolveEdition(store)
            PlatformEnv.isReady = current in listOf(COMMUNITY_DESKTOP, PRO_DESKTOP)
            println("[EDITION] Initialized: $current")

            // Python 패키지 초기화 시작
            PythonPackages.startInitAsync()
        }

        fun getEdition(): Edition {
            return current ?: COMMUNITY_DESKTOP
        }

        private fun resolveEdition(store: MetaStore?): Edition {
            if (store == null) return COMMUNITY_DESKTOP

            if (!store.isDesktop()) return SAAS

            // Desktop: 라이선스 키로 Community/Pro 결정
            val key = store.loadLicenseKey()
            return if (key != null && isValidKey(key)) PRO_DESKTOP else COMMUNITY_DESKTOP
        }

        /**
         * 라이선스 키 형식 검사: 비어있지 않고 16자 이상이면 유효.
         */
        fun isValidKey(key: String): Boolean {
            return key.isNotBlank() && key.length >= 16
        }
    }
}
