package io.soltemex.platform.crypto

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.platform.model.CodexConfig
import io.soltemex.platform.model.DbConfig
import io.soltemex.platform.model.OAuthAppConfig
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import java.sql.SQLException
import java.util.Base64

class MetaStore(private val connectionProvider: DbConnectionProvider) {

    /** 저장하는 설정의 기본값 필드 (updatedAt 등) 도 기록해, 읽을 때 저장 시각이 유지된다 */
    private val json = Json { encodeDefaults = true }

    init {
        createMetaTable()
        // 환경변수 키가 없으면 첫 부팅 때 만든 encryption_key 로 ApiKeyCipher 를 켠다.
        ApiKeyCipher.initialize(getOrCreateEncryptionKey())
    }

    private fun createMetaTable() {
        // This runs from init, so constructing MetaStore needs a working connection. IF NOT EXISTS
        // makes it safe to repeat on every start.
        val conn = connectionProvider.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS soltemex_meta (
                        meta_key   VARCHAR(64)  PRIMARY KEY,
                        meta_value TEXT         NOT NULL,
                        created_at BIGINT       NOT NULL
                    )
                """)
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── Encryption Key (auto-generated on first boot) ─────────────────────────

    fun getOrCreateEncryptionKey(): String {
        // A key that already exists is returned unchanged, so every later boot reuses the first
        // generated key.
        readMeta("encryption_key")?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes encode to a 44-character Base64 string.
        val encoded = Base64.getEncoder().encodeToString(bytes)
        // writeMeta is a plain INSERT, so it throws if another caller stored a key between the
        // read above and this write.
        try {
            writeMeta("encryption_key", encoded)
            println("[META-STORE] encryption_key auto-generated and stored (first boot)")
        } catch (e: Exception) {
            // The duplicate-key failure is expected when another caller wins that race; rereading
            // returns the winner's key so every caller ends up with the same value. This throws
            // only when the insert failed and the row is still absent.
            return readMeta("encryption_key")
                ?: throw IllegalStateException("MetaStore: failed to get/create encryption_key")
        }
        return encoded
    }

    // ── Low-level read/write ──────────────────────────────────────────────────

    private fun readMeta(key: String): String? {
        val conn = connectionProvider.getConnection(null)
        return try {
            conn.prepareStatement("SELECT meta_value FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, key)
                stmt.executeQuery().use { rs ->
                    if (rs.next()) rs.getString("meta_value") else null
                }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Because this is a plain INSERT, it is only for write-once keys; an existing key raises a
     * primary-key violation.
     */
    @Throws(SQLException::class)
    private fun writeMeta(key: String, value: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO soltemex_meta (meta_key, meta_value, created_at) VALUES (?, ?, ?)"
            ).use { stmt ->
                stmt.setString(1, key)
                stmt.setString(2, value)
                stmt.setLong(3, System.currentTimeMillis())
                stmt.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Delete and insert run in one transaction, so a failed insert rolls back the delete and the
     * old value survives. created_at is reset to the time of this replace.
     */
    private fun replaceMeta(key: String, value: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.autoCommit = false
            try {
                conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                    stmt.setString(1, key)
                    stmt.executeUpdate()
                }
                conn.prepareStatement(
                    "INSERT INTO soltemex_meta (meta_key, meta_value, created_at) VALUES (?, ?, ?)"
                ).use { stmt ->
                    stmt.setString(1, key)
                    stmt.setString(2, value)
                    stmt.setLong(3, System.currentTimeMillis())
                    stmt.executeUpdate()
                }
                conn.commit()
            } catch (e: Exception) {
                // The rollback undoes the delete, and the original exception is rethrown so
                // callers still see the failure.
                conn.rollback()
                throw e
            } finally {
                // Auto-commit is restored before the connection is released, so the next borrower
                // of this connection is not left inside an open transaction.
                conn.autoCommit = true
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── Encrypted helpers ─────────────────────────────────────────────────────

    private fun readEncrypted(key: String): String? {
        // A value that fails to decrypt is reported as absent, so callers cannot tell a corrupt
        // row from a missing one.
        val enc = readMeta(key) ?: return null
        return try {
            ApiKeyCipher.decrypt(enc)
        } catch (e: Exception) {
            println("[META-STORE] $key decrypt failed: ${e.message}")
            null
        }
    }

    private fun replaceEncrypted(key: String, value: String) {
        replaceMeta(key, ApiKeyCipher.encrypt(value))
    }

    // ── DB Config ─────────────────────────────────────────────────────────────

    fun loadDbConfig(): DbConfig? {
        // An unreadable or unparsable config gives null, the same result as no saved config, which
        // the log treats as the H2 fallback.
        val enc = readMeta("db_config_enc") ?: return null
        return try {
            Json.decodeFromString(DbConfig.serializer(), ApiKeyCipher.decrypt(enc))
        } catch (e: Exception) {
            println("[META-STORE] db_config decrypt/parse failed: ${e.message} — H2 fallback")
            null
        }
    }

    fun saveDbConfig(config: DbConfig) {
        replaceMeta("db_config_enc", ApiKeyCipher.encrypt(json.encodeToString(DbConfig.serializer(), config)))
        println("[META-STORE] db_config saved (type=${config.type})")
    }

    fun deleteDbConfig() {
        val conn = connectionProvider.getConnection(null)
        try {
            // Deleting a key that is not present affects no rows and does not fail.
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, "db_config_enc")
                stmt.executeUpdate()
            }
            println("[META-STORE] db_config deleted — H2 fallback")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── Bridge Config ─────────────────────────────────────────────────────────

    fun loadBridgeConfig(): BridgeConfig? {
        val enc = readMeta("bridge_config_enc") ?: return null
        return try {
            Json.decodeFromString(BridgeConfig.serializer(), ApiKeyCipher.decrypt(enc))
        } catch (e: Exception) {
            println("[META-STORE] bridge_config decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun saveBridgeConfig(config: BridgeConfig) {
        replaceMeta("bridge_config_enc", ApiKeyCipher.encrypt(json.encodeToString(BridgeConfig.serializer(), config)))
        println("[META-STORE] bridge_config saved (url=${config.url}, useV2=${config.useV2})")
    }

    fun getBridgeConfig(): BridgeConfig? = loadBridgeConfig()

    fun deleteBridgeConfig() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, "bridge_config_enc")
                stmt.executeUpdate()
            }
            println("[META-STORE] bridge_config deleted")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * This is a no-op when no bridge config is stored. lastSeen moves forward only on connect; on
     * disconnect the previous value is kept. The load and the save are separate steps, so a
     * concurrent save in between is overwritten.
     */
    fun setBridgeConnected(connected: Boolean) {
        val cfg = loadBridgeConfig() ?: return
        saveBridgeConfig(cfg.copy(
            active = connected,
            lastSeen = if (connected) System.currentTimeMillis() else cfg.lastSeen
        ))
    }

    // ── Codex Config ──────────────────────────────────────────────────────────

    fun loadCodexConfig(): CodexConfig? {
        val enc = readMeta("codex_config_enc") ?: return null
        return try {
            Json.decodeFromString(CodexConfig.serializer(), ApiKeyCipher.decrypt(enc))
        } catch (e: Exception) {
            println("[META-STORE] codex_config decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun saveCodexConfig(config: CodexConfig) {
        replaceMeta("codex_config_enc", ApiKeyCipher.encrypt(json.encodeToString(CodexConfig.serializer(), config)))
        println("[META-STORE] codex_config saved (binary=${config.binaryPath}, model=${config.defaultModel})")
    }

    fun getCodexConfig(): CodexConfig? = loadCodexConfig()

    fun deleteCodexConfig() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, "codex_config_enc")
                stmt.executeUpdate()
            }
            println("[META-STORE] codex_config deleted")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * This follows the same rules as setBridgeConnected: it does nothing without a stored config,
     * and lastSeen is kept on disconnect.
     */
    fun setCodexConnected(connected: Boolean) {
        val cfg = loadCodexConfig() ?: return
        saveCodexConfig(cfg.copy(
            active = connected,
            lastSeen = if (connected) System.currentTimeMillis() else cfg.lastSeen
        ))
    }

    // ── OAuth App Config (per channel) ────────────────────────────────────────

    private fun oauthMetaKey(channel: String): String = "oauth_app_${channel.lowercase()}"

    fun loadOAuthAppConfig(channel: String): OAuthAppConfig? {
        // A non-null value from forChannel takes precedence, so a stored config for that channel
        // is ignored while forChannel returns one.
        OAuthAppConfig.forChannel(channel)?.let { return it }
        // The key is lowercased, so "ABC" and "abc" share the row "oauth_app_abc". The
        // 10-character prefix leaves 54 characters of the 64-character meta_key column for the
        // channel name.
        val enc = readMeta(oauthMetaKey(channel)) ?: return null
        return try {
            Json.decodeFromString(OAuthAppConfig.serializer(), ApiKeyCipher.decrypt(enc))
        } catch (e: Exception) {
            println("[META-STORE] oauth_app_$channel decrypt/parse failed: ${e.message}")
            null
        }
    }

    fun saveOAuthAppConfig(channel: String, config: OAuthAppConfig) {
        replaceMeta(oauthMetaKey(channel), ApiKeyCipher.encrypt(json.encodeToString(OAuthAppConfig.serializer(), config)))
        println("[META-STORE] oauth_app_$channel saved")
    }

    fun deleteOAuthAppConfig(channel: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, oauthMetaKey(channel))
                stmt.executeUpdate()
            }
            println("[META-STORE] oauth_app_$channel deleted")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── Frontend Base URL ─────────────────────────────────────────────────────

    fun loadFrontendBaseUrl(): String? {
        val enc = readMeta("frontend_base_url") ?: return null
        return try {
            ApiKeyCipher.decrypt(enc)
        } catch (e: Exception) {
            println("[META-STORE] frontend_base_url decrypt failed: ${e.message}")
            null
        }
    }

    fun saveFrontendBaseUrl(url: String) {
        replaceMeta("frontend_base_url", ApiKeyCipher.encrypt(url))
        println("[META-STORE] frontend_base_url saved")
    }

    fun deleteFrontendBaseUrl() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, "frontend_base_url")
                stmt.executeUpdate()
            }
            println("[META-STORE] frontend_base_url deleted")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── License Key ───────────────────────────────────────────────────────────

    fun loadLicenseKey(): String? = readEncrypted("license_key")

    fun saveLicenseKey(key: String) {
        replaceEncrypted("license_key", key)
        println("[META-STORE] license_key saved")
    }

    fun deleteLicenseKey() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM soltemex_meta WHERE meta_key = ?").use { stmt ->
                stmt.setString(1, "license_key")
                stmt.executeUpdate()
            }
            println("[META-STORE] license_key deleted")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ── Device ID ────────────────────────────────────────────────────────────

    fun getDeviceId(): String? = readMeta("device_id")

    /**
     * The device id is stored and read as plain text, without ApiKeyCipher, unlike the encrypted
     * entries.
     */
    fun setDeviceId(id: String) {
        replaceMeta("device_id", id)
    }

    // ── EULA ────────────────────────────────────────────────────────────────

    fun isEulaAccepted(version: String = "1.0"): Boolean {
        // Version "1.0" maps to "eula_accepted_v1_0". Only the presence of the row matters, not
        // its stored value.
        val key = "eula_accepted_v${version.replace(".", "_")}"
        return readMeta(key) != null
    }

    @Throws(SQLException::class)
    fun acceptEula(version: String = "1.0") {
        val key = "eula_accepted_v${version.replace(".", "_")}"
        // A repeat call keeps the first acceptance timestamp. Two simultaneous first calls can
        // both pass the check, and the second insert then throws SQLException.
        if (readMeta(key) == null) writeMeta(key, System.currentTimeMillis().toString())
    }

    // ── Desktop Mode ─────────────────────────────────────────────────────────

    fun isDesktop(): Boolean = readMeta("is_desktop") == "true"

    fun setDesktop(isDesktop: Boolean) {
        replaceMeta("is_desktop", isDesktop.toString())
        println("[META-STORE] is_desktop = $isDesktop")
    }

    /**
     * Check if the active database connection is H2.
     */
    @Throws(SQLException::class)
    fun isH2Database(): Boolean {
        val conn = connectionProvider.getConnection(null)
        return try {
            // This is a case-insensitive substring match on the product name reported by the
            // driver.
            conn.metaData.databaseProductName.lowercase().contains("h2")
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }
}
