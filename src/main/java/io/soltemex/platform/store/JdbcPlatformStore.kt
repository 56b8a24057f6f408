package io.soltemex.platform.store

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.model.MemoryType
import io.soltemex.platform.model.Project
import io.soltemex.platform.model.ProjectMember
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.SandboxMount
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.model.SystemSettings
import io.soltemex.platform.model.User
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.model.UserMemory
import io.soltemex.platform.model.UserProviderKey
import java.security.SecureRandom
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Types
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * JdbcPlatformStore - JDBC Implementation of [PlatformStore] and [KnowledgeStore]
 *
 * 사용자, 프로젝트, 멤버, API 키, LLM 설정, 시스템 설정, 메모리, 지식 문서, 마운트를 RDB 에 저장한다.
 * 테이블은 생성 시 CREATE TABLE IF NOT EXISTS 로 만든다 (MySQL/MariaDB DDL).
 *
 * - 비밀번호는 호출처가 BCrypt 로 만든 해시를 그대로 저장한다.
 * - API 키는 평문을 돌려주고 SHA-256 해시만 저장하므로, 조회는 평문 키로 한다.
 * - 첫 번째로 생성된 사용자가 관리자(isAdmin, canCreateProject)가 된다.
 * - 프로젝트 생성자는 OWNER 멤버로 등록되고, 사용자의 첫 프로젝트가 기본(isDefault) 프로젝트가 된다.
 *   정책 행(project_policies)도 기본값으로 함께 만든다.
 */
class JdbcPlatformStore(
    private val provider: DbConnectionProvider
) : PlatformStore, KnowledgeStore {

    init {
        createTables()
    }

    private fun createTables() {
        withConnection { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS platform_users (
                        user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        email VARCHAR(255) NOT NULL UNIQUE,
                        password_hash VARCHAR(255) NOT NULL,
                        display_name VARCHAR(255) NOT NULL,
                        alias VARCHAR(100) NULL,
                        avatar_emoji VARCHAR(32) NULL,
                        is_admin BOOLEAN NOT NULL DEFAULT FALSE,
                        can_create_project BOOLEAN NOT NULL DEFAULT FALSE,
                        is_active BOOLEAN NOT NULL DEFAULT TRUE,
                        is_locked BOOLEAN NOT NULL DEFAULT FALSE,
                        locale VARCHAR(20) NULL,
                        created_at VARCHAR(40) NOT NULL,
                        updated_at VARCHAR(40) NOT NULL
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS projects (
                        project_id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        name VARCHAR(255) NOT NULL,
                        description TEXT NULL,
                        owner_user_id BIGINT NOT NULL,
                        default_model VARCHAR(200) NULL,
                        path VARCHAR(1000) NULL,
                        is_default BOOLEAN NOT NULL DEFAULT FALSE,
                        created_at VARCHAR(40) NOT NULL,
                        updated_at VARCHAR(40) NOT NULL,
                        INDEX idx_projects_owner (owner_user_id)
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS project_members (
                        project_id BIGINT NOT NULL,
                        user_id BIGINT NOT NULL,
                        role VARCHAR(30) NOT NULL,
                        joined_at VARCHAR(40) NOT NULL,
                        PRIMARY KEY (project_id, user_id),
                        INDEX idx_pm_user (user_id),
                        FOREIGN KEY (project_id) REFERENCES projects(project_id) ON DELETE CASCADE
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS api_keys (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id BIGINT NOT NULL,
                        project_id BIGINT NOT NULL,
                        key_hash CHAR(64) NOT NULL UNIQUE,
                        key_prefix VARCHAR(20) NOT NULL,
                        label VARCHAR(255) NULL,
                        scope VARCHAR(255) NULL,
                        created_at VARCHAR(40) NOT NULL,
                        revoked_at VARCHAR(40) NULL,
                        expires_at VARCHAR(40) NULL,
                        INDEX idx_api_keys_user (user_id)
                    )""".trimIndent())

                // 프로젝트 정책은 프로젝트당 한 행
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS project_policies (
                        project_id BIGINT PRIMARY KEY,
                        allowed_step_types TEXT NULL,
                        allowed_plugins TEXT NULL,
                        max_requests_per_day INT NULL,
                        max_credits_per_day DOUBLE NULL,
                        max_credits_per_month DOUBLE NULL,
                        max_credits_per_day_per_member DOUBLE NULL,
                        max_requests_per_day_per_member INT NULL,
                        llm_provider VARCHAR(50) NULL,
                        llm_base_url VARCHAR(500) NULL,
                        llm_api_key_enc TEXT NULL,
                        governor_model VARCHAR(200) NULL,
                        generator_model VARCHAR(200) NULL,
                        embedding_model VARCHAR(200) NULL,
                        share_key_with_members BOOLEAN NOT NULL DEFAULT FALSE,
                        member_can_create_workflow BOOLEAN NOT NULL DEFAULT TRUE,
                        member_permission_level VARCHAR(30) NULL,
                        allowed_domains TEXT NULL,
                        allowed_methods TEXT NULL,
                        allowed_executors TEXT NULL,
                        created_at VARCHAR(40) NULL,
                        updated_at VARCHAR(40) NULL
                    )""".trimIndent())

                // 시스템 설정: 키-값 한 행씩
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS system_settings (
                        setting_key VARCHAR(100) PRIMARY KEY,
                        setting_value TEXT NULL,
                        updated_at VARCHAR(40) NOT NULL
                    )""".trimIndent())

                // 시스템 LLM 설정: id = 1 한 행
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS system_llm_config (
                        id INT PRIMARY KEY,
                        llm_provider VARCHAR(50) NULL,
                        llm_base_url VARCHAR(500) NULL,
                        llm_api_key_enc TEXT NULL,
                        governor_model VARCHAR(200) NULL,
                        generator_model VARCHAR(200) NULL,
                        embedding_model VARCHAR(200) NULL,
                        apply_to_all BOOLEAN NOT NULL DEFAULT FALSE,
                        updated_at VARCHAR(40) NOT NULL
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS user_llm_configs (
                        user_id BIGINT PRIMARY KEY,
                        llm_provider VARCHAR(50) NULL,
                        llm_base_url VARCHAR(500) NULL,
                        llm_api_key_enc TEXT NULL,
                        governor_model VARCHAR(200) NULL,
                        generator_model VARCHAR(200) NULL,
                        embedding_model VARCHAR(200) NULL,
                        default_model VARCHAR(200) NULL,
                        active_source VARCHAR(30) NULL,
                        updated_at VARCHAR(40) NOT NULL
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS user_provider_keys (
                        user_id BIGINT NOT NULL,
                        provider VARCHAR(50) NOT NULL,
                        api_key_enc TEXT NULL,
                        base_url VARCHAR(500) NULL,
                        governor_model VARCHAR(200) NULL,
                        updated_at VARCHAR(40) NOT NULL,
                        PRIMARY KEY (user_id, provider)
                    )""".trimIndent())

                // project_id NULL = 프로젝트와 무관한 사용자 메모리
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS user_memories (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id BIGINT NOT NULL,
                        project_id BIGINT NULL,
                        content MEDIUMTEXT NOT NULL,
                        updated_at VARCHAR(40) NOT NULL,
                        INDEX idx_um_user (user_id, project_id)
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS project_memories (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id BIGINT NOT NULL,
                        project_id BIGINT NOT NULL,
                        type VARCHAR(30) NOT NULL,
                        title VARCHAR(500) NOT NULL,
                        content MEDIUMTEXT NOT NULL,
                        keywords TEXT NULL,
                        is_active BOOLEAN NOT NULL DEFAULT TRUE,
                        created_at VARCHAR(40) NOT NULL,
                        updated_at VARCHAR(40) NOT NULL,
                        INDEX idx_pmem_project (project_id, user_id)
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS knowledge_categories (
                        category_id VARCHAR(100) PRIMARY KEY,
                        scope VARCHAR(100) NOT NULL,
                        name VARCHAR(255) NOT NULL,
                        summary TEXT NULL,
                        parent_id VARCHAR(100) NULL,
                        doc_count INT NOT NULL DEFAULT 0,
                        total_size BIGINT NOT NULL DEFAULT 0,
                        created_at VARCHAR(40) NOT NULL,
                        updated_at VARCHAR(40) NOT NULL
                    )""".trimIndent())

                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS knowledge_documents (
                        document_id VARCHAR(100) PRIMARY KEY,
                        scope VARCHAR(100) NOT NULL,
                        title VARCHAR(500) NOT NULL,
                        note TEXT NULL,
                        content LONGTEXT NULL,
                        content_hash VARCHAR(128) NULL,
                        category_id VARCHAR(100) NULL,
                        summary TEXT NULL,
                        tags TEXT NULL,
                        author VARCHAR(255) NULL,
                        priority INT NOT NULL DEFAULT 0,
                        content_size INT NOT NULL DEFAULT 0,
                        chunk_count INT NOT NULL DEFAULT 0,
                        published_at VARCHAR(40) NULL,
                        created_at VARCHAR(40) NOT NULL,
                        updated_at VARCHAR(40) NOT NULL,
                        INDEX idx_kd_category (category_id)
                    )""".trimIndent())

                // (user_id, source_path) 중복은 UNIQUE 위반("Duplicate")으로 호출처에 전달된다
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS sandbox_mounts (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id BIGINT NOT NULL,
                        mount_id VARCHAR(100) NOT NULL,
                        label VARCHAR(255) NOT NULL,
                        source_path VARCHAR(700) NOT NULL,
                        is_active BOOLEAN NOT NULL DEFAULT TRUE,
                        created_at VARCHAR(40) NOT NULL,
                        UNIQUE KEY uq_mount_path (user_id, source_path)
                    )""".trimIndent())
            }
        }
    }

    // ===== User =====

    /**
     * The password arrives already hashed (BCrypt, by the caller) and is stored as given. The first
     * user ever created becomes admin and may create projects; later users start as plain users.
     * A taken email fails on the UNIQUE key.
     */
    override fun createUser(
        email: String,
        displayName: String,
        passwordHash: String,
        alias: String?,
        avatarEmoji: String?
    ): User {
        val now = now()
        val id = withConnection { conn ->
            val first = conn.count("SELECT COUNT(*) FROM platform_users") == 0
            conn.insert(
                """INSERT INTO platform_users (email, password_hash, display_name, alias, avatar_emoji, is_admin,
                   can_create_project, is_active, is_locked, created_at, updated_at)
                   VALUES (?, ?, ?, ?, ?, ?, ?, TRUE, FALSE, ?, ?)""",
                email, passwordHash, displayName, alias, avatarEmoji, first, first, now, now
            )
        }
        return findUser(id) ?: error("User $id not found after insert")
    }

    override fun findUser(id: Long): User? =
        queryOne("SELECT * FROM platform_users WHERE user_id = ?", id) { it.toUser() }

    /** Users log in by email, so the name looked up is the email. */
    override fun findUserByName(name: String): User? =
        queryOne("SELECT * FROM platform_users WHERE email = ?", name) { it.toUser() }

    override fun updateUser(
        id: Long,
        displayName: String?,
        alias: String?,
        avatarEmoji: String?,
        isAdmin: Boolean?,
        isActive: Boolean?,
        isLocked: Boolean?,
        locale: String?,
        canCreateProject: Boolean?
    ): Boolean = updateFields(
        "platform_users", "user_id", id,
        "display_name" to displayName,
        "alias" to alias,
        "avatar_emoji" to avatarEmoji,
        "is_admin" to isAdmin,
        "is_active" to isActive,
        "is_locked" to isLocked,
        "locale" to locale,
        "can_create_project" to canCreateProject,
        "updated_at" to now()
    )

    override fun setUserPassword(userId: Long, passwordHash: String): Boolean =
        update("UPDATE platform_users SET password_hash = ?, updated_at = ? WHERE user_id = ?", passwordHash, now(), userId) > 0

    override fun listUsers(): List<User> =
        query("SELECT * FROM platform_users ORDER BY user_id") { it.toUser() }

    private fun ResultSet.toUser() = User(
        userId = getLong("user_id"),
        email = getString("email"),
        passwordHash = getString("password_hash"),
        displayName = getString("display_name"),
        alias = getString("alias"),
        avatarEmoji = getString("avatar_emoji"),
        isAdmin = getBoolean("is_admin"),
        canCreateProject = getBoolean("can_create_project"),
        isActive = getBoolean("is_active"),
        isLocked = getBoolean("is_locked"),
        locale = getString("locale"),
        createdAt = getString("created_at"),
        updatedAt = getString("updated_at")
    )

    // ===== Project =====

    /**
     * The owner joins the project as OWNER in the same transaction. An owner's first project is
     * their default project.
     */
    override fun createProject(name: String, description: String?, workspaceId: Long, defaultModel: String?): Project {
        val now = now()
        val id = withConnection { conn ->
            inTransaction(conn) {
                val isDefault = conn.count("SELECT COUNT(*) FROM projects WHERE owner_user_id = ?", workspaceId) == 0
                val projectId = conn.insert(
                    """INSERT INTO projects (name, description, owner_user_id, default_model, is_default, created_at, updated_at)
                       VALUES (?, ?, ?, ?, ?, ?, ?)""",
                    name, description, workspaceId, defaultModel, isDefault, now, now
                )
                conn.update(
                    "INSERT INTO project_members (project_id, user_id, role, joined_at) VALUES (?, ?, ?, ?)",
                    projectId, workspaceId, MemberRole.OWNER.name, now
                )
                // 새 프로젝트의 정책 행 (ProjectPolicy 기본값)
                conn.update(
                    "INSERT INTO project_policies (project_id, created_at, updated_at) VALUES (?, ?, ?)",
                    projectId, now, now
                )
                projectId
            }
        }
        return getProject(id)
    }

    override fun findProject(id: Long): Project? =
        queryOne("SELECT * FROM projects WHERE project_id = ?", id) { it.toProject() }

    override fun updateProject(id: Long, name: String?, description: String?, path: String?): Boolean =
        updateFields(
            "projects", "project_id", id,
            "name" to name,
            "description" to description,
            "path" to path,
            "updated_at" to now()
        )

    /** What hangs on the project goes in the same transaction; false when no such project. */
    override fun deleteProject(id: Long): Boolean =
        withConnection { conn ->
            inTransaction(conn) {
                for (table in listOf("project_members", "project_policies", "project_memories", "user_memories", "api_keys")) {
                    conn.update("DELETE FROM $table WHERE project_id = ?", id)
                }
                conn.update("DELETE FROM projects WHERE project_id = ?", id) > 0
            }
        }

    override fun hasProjectMember(projectId: Long, userId: Long): Boolean =
        withConnection { conn ->
            conn.count(
                """SELECT COUNT(*) FROM projects p WHERE p.project_id = ? AND (p.owner_user_id = ?
                   OR EXISTS (SELECT 1 FROM project_members m WHERE m.project_id = p.project_id AND m.user_id = ?))""",
                projectId, userId, userId
            ) > 0
        }

    override fun listUserProjects(userId: Long): List<Project> =
        query(
            """SELECT * FROM projects p WHERE p.owner_user_id = ?
               OR EXISTS (SELECT 1 FROM project_members m WHERE m.project_id = p.project_id AND m.user_id = ?)
               ORDER BY p.is_default DESC, p.project_id""",
            userId, userId
        ) { it.toProject() }

    /** Like [findProject], but an unknown id throws [NoSuchElementException]. */
    override fun getProject(id: Long): Project =
        findProject(id) ?: throw NoSuchElementException("Project not found: $id")

    private fun ResultSet.toProject() = Project(
        projectId = getLong("project_id"),
        name = getString("name"),
        description = getString("description"),
        ownerUserId = getLong("owner_user_id"),
        defaultModel = getString("default_model"),
        path = getString("path"),
        isDefault = getBoolean("is_default"),
        createdAt = getString("created_at"),
        updatedAt = getString("updated_at")
    )

    // ===== ProjectMember =====

    /** Adding a user who is already a member fails on the primary key. */
    override fun addProjectMember(projectId: Long, userId: Long, role: MemberRole): ProjectMember {
        update(
            "INSERT INTO project_members (project_id, user_id, role, joined_at) VALUES (?, ?, ?, ?)",
            projectId, userId, role.name, now()
        )
        return findProjectMember(projectId, userId) ?: error("Member $userId of project $projectId not found after insert")
    }

    override fun removeProjectMember(projectId: Long, userId: Long): Boolean =
        update("DELETE FROM project_members WHERE project_id = ? AND user_id = ?", projectId, userId) > 0

    override fun updateProjectMemberRole(projectId: Long, userId: Long, role: MemberRole): Boolean =
        update("UPDATE project_members SET role = ? WHERE project_id = ? AND user_id = ?", role.name, projectId, userId) > 0

    override fun findProjectMember(projectId: Long, userId: Long): ProjectMember? =
        queryOne("SELECT * FROM project_members WHERE project_id = ? AND user_id = ?", projectId, userId) { it.toProjectMember() }

    override fun listProjectMembers(projectId: Long): List<ProjectMember> =
        query("SELECT * FROM project_members WHERE project_id = ? ORDER BY joined_at, user_id", projectId) { it.toProjectMember() }

    override fun deleteProjectMember(projectId: Long, userId: Long): Boolean = removeProjectMember(projectId, userId)

    private fun ResultSet.toProjectMember() = ProjectMember(
        projectId = getLong("project_id"),
        userId = getLong("user_id"),
        role = MemberRole.valueOf(getString("role")),
        joinedAt = getString("joined_at")
    )

    // ===== ApiKey =====

    /**
     * The plain key is returned once and never stored: the table keeps its SHA-256 hash, and
     * [findApiKey] hashes the key it is given the same way. [expiresAt] (ISO-8601) is kept in the
     * table's timestamp format, so [findApiKey] compares it with the current time as text.
     */
    override fun createApiKey(userId: Long, projectId: Long, label: String?, scope: String?, expiresAt: String?): Pair<String, ApiKeyRecord> {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val plainKey = API_KEY_PREFIX + bytes.joinToString("") { "%02x".format(it) }
        val id = withConnection { conn ->
            conn.insert(
                """INSERT INTO api_keys (user_id, project_id, key_hash, key_prefix, label, scope, created_at, expires_at)
                   VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
                userId, projectId, ContentHasher.hash(plainKey), plainKey.take(API_KEY_PREFIX.length + 8), label, scope, now(),
                expiresAt?.let { TIMESTAMP_FORMAT.format(Instant.parse(it)) }
            )
        }
        val record = queryOne("SELECT * FROM api_keys WHERE id = ?", id) { it.toApiKeyRecord() }
            ?: error("API key $id not found after insert")
        return plainKey to record
    }

    /** A revoked key, or one past its expiry, is not found. */
    override fun findApiKey(key: String): ApiKeyRecord? =
        queryOne(
            "SELECT * FROM api_keys WHERE key_hash = ? AND revoked_at IS NULL AND (expires_at IS NULL OR expires_at > ?)",
            ContentHasher.hash(key), now()
        ) { it.toApiKeyRecord() }

    override fun listApiKeys(userId: Long): List<ApiKeyRecord> =
        query("SELECT * FROM api_keys WHERE user_id = ? ORDER BY id", userId) { it.toApiKeyRecord() }

    /** Revoking an already revoked key keeps its first revocation time and returns false. */
    override fun revokeApiKey(id: Long): Boolean =
        update("UPDATE api_keys SET revoked_at = ? WHERE id = ? AND revoked_at IS NULL", now(), id) > 0

    private fun ResultSet.toApiKeyRecord() = ApiKeyRecord(
        id = getLong("id"),
        userId = getLong("user_id"),
        projectId = getLong("project_id"),
        keyPrefix = getString("key_prefix"),
        label = getString("label"),
        scope = getString("scope"),
        createdAt = getString("created_at"),
        revokedAt = getString("revoked_at"),
        expiresAt = getString("expires_at")
    )

    // ===== ProjectPolicy =====

    override fun findProjectPolicy(projectId: Long): ProjectPolicy? =
        queryOne("SELECT * FROM project_policies WHERE project_id = ?", projectId) { rs ->
            ProjectPolicy(
                projectId = rs.getLong("project_id"),
                allowedStepTypes = rs.getString("allowed_step_types"),
                allowedPlugins = rs.getString("allowed_plugins"),
                maxRequestsPerDay = rs.intOrNull("max_requests_per_day"),
                maxCreditsPerDay = rs.doubleOrNull("max_credits_per_day"),
                maxCreditsPerMonth = rs.doubleOrNull("max_credits_per_month"),
                maxCreditsPerDayPerMember = rs.doubleOrNull("max_credits_per_day_per_member"),
                maxRequestsPerDayPerMember = rs.intOrNull("max_requests_per_day_per_member"),
                llmProvider = rs.getString("llm_provider"),
                llmBaseUrl = rs.getString("llm_base_url"),
                llmApiKeyEnc = rs.getString("llm_api_key_enc"),
                governorModel = rs.getString("governor_model"),
                generatorModel = rs.getString("generator_model"),
                embeddingModel = rs.getString("embedding_model"),
                shareKeyWithMembers = rs.getBoolean("share_key_with_members"),
                memberCanCreateWorkflow = rs.getBoolean("member_can_create_workflow"),
                memberPermissionLevel = rs.getString("member_permission_level"),
                allowedDomains = rs.getString("allowed_domains"),
                allowedMethods = rs.getString("allowed_methods"),
                allowedExecutors = rs.getString("allowed_executors"),
                createdAt = rs.getString("created_at"),
                updatedAt = rs.getString("updated_at")
            )
        }

    /** Insert or replace the project's one policy row. */
    override fun saveProjectPolicy(policy: ProjectPolicy): Boolean =
        upsert(
            "project_policies",
            "project_id" to policy.projectId,
            "allowed_step_types" to policy.allowedStepTypes,
            "allowed_plugins" to policy.allowedPlugins,
            "max_requests_per_day" to policy.maxRequestsPerDay,
            "max_credits_per_day" to policy.maxCreditsPerDay,
            "max_credits_per_month" to policy.maxCreditsPerMonth,
            "max_credits_per_day_per_member" to policy.maxCreditsPerDayPerMember,
            "max_requests_per_day_per_member" to policy.maxRequestsPerDayPerMember,
            "llm_provider" to policy.llmProvider,
            "llm_base_url" to policy.llmBaseUrl,
            "llm_api_key_enc" to policy.llmApiKeyEnc,
            "governor_model" to policy.governorModel,
            "generator_model" to policy.generatorModel,
            "embedding_model" to policy.embeddingModel,
            "share_key_with_members" to policy.shareKeyWithMembers,
            "member_can_create_workflow" to policy.memberCanCreateWorkflow,
            "member_permission_level" to policy.memberPermissionLevel,
            "allowed_domains" to policy.allowedDomains,
            "allowed_methods" to policy.allowedMethods,
            "allowed_executors" to policy.allowedExecutors,
            "created_at" to (policy.createdAt ?: now()),
            "updated_at" to (policy.updatedAt ?: now())
        )

    // ===== SystemSettings =====

    /** Keys that were never saved keep the defaults of [SystemSettings]. */
    override fun getSystemSettings(): SystemSettings {
        val defaults = SystemSettings()
        return SystemSettings(
            projectCreationMode = getSystemSettingValue(KEY_PROJECT_CREATION_MODE) ?: defaults.projectCreationMode
        )
    }

    override fun saveSystemSettings(settings: SystemSettings): Boolean =
        upsert(
            "system_settings",
            "setting_key" to KEY_PROJECT_CREATION_MODE,
            "setting_value" to settings.projectCreationMode,
            "updated_at" to now()
        )

    override fun getSystemSettingValue(key: String): String? =
        queryOne("SELECT setting_value FROM system_settings WHERE setting_key = ?", key) { it.getString("setting_value") }

    // ===== SystemLlmConfig =====

    override fun getSystemLlmConfig(): SystemLlmConfig? =
        queryOne("SELECT * FROM system_llm_config WHERE id = 1") { rs ->
            SystemLlmConfig(
                llmProvider = rs.getString("llm_provider"),
                llmBaseUrl = rs.getString("llm_base_url"),
                llmApiKeyEnc = rs.getString("llm_api_key_enc"),
                governorModel = rs.getString("governor_model"),
                generatorModel = rs.getString("generator_model"),
                embeddingModel = rs.getString("embedding_model"),
                applyToAll = rs.getBoolean("apply_to_all"),
                updatedAt = rs.getString("updated_at")
            )
        }

    override fun saveSystemLlmConfig(config: SystemLlmConfig): Boolean =
        upsert(
            "system_llm_config",
            "id" to 1,
            "llm_provider" to config.llmProvider,
            "llm_base_url" to config.llmBaseUrl,
            "llm_api_key_enc" to config.llmApiKeyEnc,
            "governor_model" to config.governorModel,
            "generator_model" to config.generatorModel,
            "embedding_model" to config.embeddingModel,
            "apply_to_all" to config.applyToAll,
            "updated_at" to now()
        )

    // ===== UserLlmConfig =====

    override fun findUserLlmConfig(userId: Long): UserLlmConfig? =
        queryOne("SELECT * FROM user_llm_configs WHERE user_id = ?", userId) { rs ->
            UserLlmConfig(
                userId = rs.getLong("user_id"),
                llmProvider = rs.getString("llm_provider"),
                llmBaseUrl = rs.getString("llm_base_url"),
                llmApiKeyEnc = rs.getString("llm_api_key_enc"),
                governorModel = rs.getString("governor_model"),
                generatorModel = rs.getString("generator_model"),
                embeddingModel = rs.getString("embedding_model"),
                defaultModel = rs.getString("default_model"),
                activeSource = rs.getString("active_source"),
                updatedAt = rs.getString("updated_at")
            )
        }

    override fun saveUserLlmConfig(config: UserLlmConfig): Boolean =
        upsert(
            "user_llm_configs",
            "user_id" to config.userId,
            "llm_provider" to config.llmProvider,
            "llm_base_url" to config.llmBaseUrl,
            "llm_api_key_enc" to config.llmApiKeyEnc,
            "governor_model" to config.governorModel,
            "generator_model" to config.generatorModel,
            "embedding_model" to config.embeddingModel,
            "default_model" to config.defaultModel,
            "active_source" to config.activeSource,
            "updated_at" to now()
        )

    override fun deleteUserLlmConfig(userId: Long): Boolean =
        update("DELETE FROM user_llm_configs WHERE user_id = ?", userId) > 0

    // ===== UserProviderKey =====

    override fun listUserProviderKeys(userId: Long): List<UserProviderKey> =
        query("SELECT * FROM user_provider_keys WHERE user_id = ? ORDER BY provider", userId) { it.toUserProviderKey() }

    /** The provider name is matched as given; callers pass it upper-cased. */
    override fun findUserProviderKey(userId: Long, provider: String): UserProviderKey? =
        queryOne("SELECT * FROM user_provider_keys WHERE user_id = ? AND provider = ?", userId, provider) { it.toUserProviderKey() }

    /** One key per (user, provider): saving again replaces it. */
    override fun saveUserProviderKey(key: UserProviderKey): Boolean =
        upsert(
            "user_provider_keys",
            "user_id" to key.userId,
            "provider" to key.provider,
            "api_key_enc" to key.apiKeyEnc,
            "base_url" to key.baseUrl,
            "governor_model" to key.governorModel,
            "updated_at" to now()
        )

    override fun deleteUserProviderKey(userId: Long, provider: String): Boolean =
        update("DELETE FROM user_provider_keys WHERE user_id = ? AND provider = ?", userId, provider) > 0

    private fun ResultSet.toUserProviderKey() = UserProviderKey(
        userId = getLong("user_id"),
        provider = getString("provider"),
        apiKeyEnc = getString("api_key_enc"),
        baseUrl = getString("base_url"),
        governorModel = getString("governor_model"),
        updatedAt = getString("updated_at")
    )

    // ===== UserMemory =====

    /** projectId null is the user's own memory, apart from any project. */
    override fun findUserMemory(userId: Long, projectId: Long?): UserMemory? =
        queryOne("SELECT * FROM user_memories WHERE user_id = ? AND COALESCE(project_id, 0) = COALESCE(?, 0)", userId, projectId) { rs ->
            UserMemory(
                userId = rs.getLong("user_id"),
                projectId = rs.longOrNull("project_id"),
                content = rs.getString("content"),
                updatedAt = rs.getString("updated_at")
            )
        }

    /** Replaces the memory's content, creating it on first write. */
    override fun updateUserMemory(userId: Long, projectId: Long?, content: String): Boolean =
        withConnection { conn ->
            inTransaction(conn) {
                val existing = conn.count(
                    "SELECT 1 FROM user_memories WHERE user_id = ? AND COALESCE(project_id, 0) = COALESCE(?, 0) FOR UPDATE", userId, projectId
                ) > 0
                if (existing) {
                    conn.update(
                        "UPDATE user_memories SET content = ?, updated_at = ? WHERE user_id = ? AND COALESCE(project_id, 0) = COALESCE(?, 0)",
                        content, now(), userId, projectId
                    )
                } else {
                    conn.update(
                        "INSERT INTO user_memories (user_id, project_id, content, updated_at) VALUES (?, ?, ?, ?)",
                        userId, projectId, content, now()
                    )
                }
                true
            }
        }

    // ===== ProjectMemory =====

    /** Inserts the memory (its id is ignored) and returns it with the new id and times. */
    override fun saveProjectMemory(memory: ProjectMemory): ProjectMemory {
        val now = now()
        val id = withConnection { conn ->
            conn.insert(
                """INSERT INTO project_memories (user_id, project_id, type, title, content, keywords, is_active, created_at, updated_at)
                   VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                memory.userId, memory.projectId, memory.type.name, memory.title, memory.content,
                memory.keywords, memory.isActive, now, now
            )
        }
        return findProjectMemory(id) ?: error("Memory $id not found after insert")
    }

    override fun updateProjectMemory(id: Long, title: String?, content: String?, keywords: String?): Boolean =
        updateFields(
            "project_memories", "id", id,
            "title" to title,
            "content" to content,
            "keywords" to keywords,
            "updated_at" to now()
        )

    override fun deleteProjectMemory(id: Long): Boolean =
        update("DELETE FROM project_memories WHERE id = ?", id) > 0

    override fun findProjectMemory(id: Long): ProjectMemory? =
        queryOne("SELECT * FROM project_memories WHERE id = ?", id) { it.toProjectMemory() }

    /** The user's memories in the project, newest first; archived (inactive) ones only if asked. */
    override fun listProjectMemories(projectId: Long, userId: Long, includeArchived: Boolean): List<ProjectMemory> =
        query(
            """SELECT * FROM project_memories WHERE project_id = ? AND user_id = ?
               AND (? OR is_active = TRUE) ORDER BY updated_at DESC, id DESC""",
            projectId, userId, includeArchived
        ) { it.toProjectMemory() }

    /** Case-insensitive substring match on title, content and keywords of active memories. */
    override fun searchProjectMemories(projectId: Long, userId: Long, query: String): List<ProjectMemory> {
        val pattern = likePattern(query)
        return query(
            """SELECT * FROM project_memories WHERE project_id = ? AND user_id = ? AND is_active = TRUE
               AND (LOWER(title) LIKE ? OR LOWER(content) LIKE ? OR LOWER(keywords) LIKE ?)
               ORDER BY updated_at DESC, id DESC""",
            projectId, userId, pattern, pattern, pattern
        ) { it.toProjectMemory() }
    }

    /** The [RECENT_MEMORY_LIMIT] most recently updated active memories. */
    override fun listRecentProjectMemories(projectId: Long, userId: Long): List<ProjectMemory> =
        query(
            """SELECT * FROM project_memories WHERE project_id = ? AND user_id = ? AND is_active = TRUE
               ORDER BY updated_at DESC, id DESC LIMIT ?""",
            projectId, userId, RECENT_MEMORY_LIMIT
        ) { it.toProjectMemory() }

    private fun ResultSet.toProjectMemory() = ProjectMemory(
        id = getLong("id"),
        userId = getLong("user_id"),
        projectId = getLong("project_id"),
        type = MemoryType.valueOf(getString("type")),
        title = getString("title"),
        content = getString("content"),
        keywords = getString("keywords") ?: "",
        isActive = getBoolean("is_active"),
        createdAt = getString("created_at"),
        updatedAt = getString("updated_at")
    )

    // ===== KnowledgeDocument =====

    /**
     * Insert or replace by documentId. Category, summary and tags set by indexing survive a
     * re-save that leaves them null; the first createdAt is kept.
     */
    override fun saveKnowledgeDocument(document: KnowledgeDocument): Boolean {
        val now = now()
        return update(
            """INSERT INTO knowledge_documents (document_id, scope, title, note, content, content_hash, category_id,
               summary, tags, content_size, chunk_count, published_at, created_at, updated_at)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON DUPLICATE KEY UPDATE scope = VALUES(scope), title = VALUES(title), note = VALUES(note),
               content = VALUES(content), content_hash = VALUES(content_hash),
               category_id = COALESCE(VALUES(category_id), category_id), summary = COALESCE(VALUES(summary), summary),
               tags = COALESCE(VALUES(tags), tags), content_size = VALUES(content_size),
               chunk_count = VALUES(chunk_count), published_at = VALUES(published_at), updated_at = VALUES(updated_at)""",
            document.documentId, document.scope, document.title, document.note, document.content, document.contentHash,
            document.categoryId, document.summary, document.tags, document.contentSize, document.chunkCount,
            document.publishedAt, document.createdAt ?: now, now
        ) > 0
    }

    override fun findKnowledgeDocument(id: String): KnowledgeDocument? =
        queryOne("SELECT * FROM knowledge_documents WHERE document_id = ?", id) { it.toKnowledgeDocument(true) }

    /** Scope "global" also lists documents with a blank or "NONE" scope. */
    override fun listKnowledgeDocuments(scope: String?): List<KnowledgeDocument> =
        if (scope == null) {
            query("SELECT * FROM knowledge_documents ORDER BY $DOC_ORDER") { it.toKnowledgeDocument(true) }
        } else {
            query(
                "SELECT * FROM knowledge_documents WHERE $SCOPE_MATCH ORDER BY $DOC_ORDER",
                scope, scope
            ) { it.toKnowledgeDocument(true) }
        }

    override fun listKnowledgeDocumentsMetadata(categoryId: String?): List<KnowledgeDocument> =
        query(
            "SELECT $DOC_META_COLUMNS FROM knowledge_documents WHERE (? IS NULL OR category_id = ?) ORDER BY $DOC_ORDER",
            categoryId, categoryId
        ) { it.toKnowledgeDocument(false) }

    override fun updateKnowledgeDocument(id: String, title: String?, note: String?): Boolean =
        updateFields(
            "knowledge_documents", "document_id", id,
            "title" to title,
            "note" to note,
            "updated_at" to now()
        )

    override fun updateKnowledgeDocumentDetails(
        id: String,
        title: String?,
        categoryId: String?,
        priority: Int?,
        summary: String?
    ): Boolean = updateFields(
        "knowledge_documents", "document_id", id,
        "title" to title,
        "category_id" to categoryId,
        "priority" to priority,
        "summary" to summary,
        "updated_at" to now()
    )

    override fun listKnowledgeDocumentsByCategory(categoryId: String): List<KnowledgeDocument> =
        query(
            "SELECT $DOC_META_COLUMNS FROM knowledge_documents WHERE category_id = ? ORDER BY $DOC_ORDER",
            categoryId
        ) { it.toKnowledgeDocument(false) }

    /**
     * Every given filter must hold. title/author are case-insensitive substrings, tag is one of the
     * comma-separated tags, keyword matches title, note, summary, tags or content. Dates are
     * compared as ISO strings with publishedAt; dateTo counts up to its own precision (a day includes all of it).
     */
    override fun searchKnowledgeDocuments(
        categoryId: String?,
        title: String?,
        author: String?,
        tag: String?,
        keyword: String?,
        limit: Int,
        dateFrom: String?,
        dateTo: String?,
        scope: String?
    ): List<KnowledgeDocument> {
        val where = mutableListOf<String>()
        val params = mutableListOf<Any?>()
        if (categoryId != null) { where += "category_id = ?"; params += categoryId }
        if (scope != null) { where += SCOPE_MATCH; params += scope; params += scope }
        if (!title.isNullOrBlank()) { where += "LOWER(title) LIKE ?"; params += likePattern(title) }
        if (!author.isNullOrBlank()) { where += "LOWER(author) LIKE ?"; params += likePattern(author) }
        if (!tag.isNullOrBlank()) {
            where += "FIND_IN_SET(LOWER(?), LOWER(REPLACE(tags, ', ', ','))) > 0"; params += tag.trim()
        }
        if (!keyword.isNullOrBlank()) {
            where += "(LOWER(title) LIKE ? OR LOWER(note) LIKE ? OR LOWER(summary) LIKE ? OR LOWER(tags) LIKE ? OR LOWER(content) LIKE ?)"
            repeat(5) { params += likePattern(keyword) }
        }
        if (!dateFrom.isNullOrBlank()) { where += "published_at >= ?"; params += dateFrom }
        if (!dateTo.isNullOrBlank()) { where += "LEFT(published_at, CHAR_LENGTH(?)) <= ?"; params += dateTo; params += dateTo }
        val sql = "SELECT $DOC_META_COLUMNS FROM knowledge_documents" +
            (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
            " ORDER BY $DOC_ORDER LIMIT ?"
        params += limit.coerceAtLeast(0)
        return query(sql, *params.toTypedArray()) { it.toKnowledgeDocument(false) }
    }

    override fun deleteKnowledgeDocument(id: String): Boolean =
        update("DELETE FROM knowledge_documents WHERE document_id = ?", id) > 0

    override fun countKnowledgeDocuments(categoryId: String?): Int =
        withConnection { it.count("SELECT COUNT(*) FROM knowledge_documents WHERE (? IS NULL OR category_id = ?)", categoryId, categoryId) }

    override fun countAllKnowledgeDocuments(): Int =
        withConnection { it.count("SELECT COUNT(*) FROM knowledge_documents") }

    /** Metadata-only rows (withContent false) leave content null but keep contentSize. */
    private fun ResultSet.toKnowledgeDocument(withContent: Boolean) = KnowledgeDocument(
        documentId = getString("document_id"),
        scope = getString("scope"),
        title = getString("title"),
        note = getString("note"),
        content = if (withContent) getString("content") else null,
        contentHash = getString("content_hash"),
        categoryId = getString("category_id"),
        summary = getString("summary"),
        tags = getString("tags"),
        contentSize = getInt("content_size"),
        chunkCount = getInt("chunk_count"),
        publishedAt = getString("published_at"),
        createdAt = getString("created_at"),
        updatedAt = getString("updated_at")
    )

    // ===== SandboxMount =====

    override fun listSandboxMounts(userId: Long): List<SandboxMount> =
        query("SELECT * FROM sandbox_mounts WHERE user_id = ? ORDER BY id", userId) { it.toSandboxMount() }

    /**
     * mountId is derived from the path ([SandboxMount.generateMountId]); a blank label takes the
     * path's last component. The same path twice for one user fails on the UNIQUE key ("Duplicate").
     */
    override fun createSandboxMount(userId: Long, sourcePath: String, label: String?): SandboxMount {
        val mountId = SandboxMount.generateMountId(sourcePath)
        val name = label?.takeIf { it.isNotBlank() }
            ?: sourcePath.replace('\\', '/').trimEnd('/').substringAfterLast('/').ifBlank { sourcePath }
        val id = withConnection { conn ->
            conn.insert(
                "INSERT INTO sandbox_mounts (user_id, mount_id, label, source_path, is_active, created_at) VALUES (?, ?, ?, ?, TRUE, ?)",
                userId, mountId, name, sourcePath, now()
            )
        }
        return queryOne("SELECT * FROM sandbox_mounts WHERE id = ?", id) { it.toSandboxMount() }
            ?: error("Mount $id not found after insert")
    }

    override fun deleteSandboxMount(id: Long): Boolean =
        update("DELETE FROM sandbox_mounts WHERE id = ?", id) > 0

    /** A new path also renews the mountId derived from it. */
    override fun updateMount(id: Long, name: String?, path: String?, isActive: Boolean?): Boolean =
        updateFields(
            "sandbox_mounts", "id", id,
            "label" to name,
            "source_path" to path,
            "mount_id" to path?.let { SandboxMount.generateMountId(it) },
            "is_active" to isActive
        )

    private fun ResultSet.toSandboxMount() = SandboxMount(
        id = getLong("id"),
        userId = getLong("user_id"),
        mountId = getString("mount_id"),
        label = getString("label"),
        sourcePath = getString("source_path"),
        isActive = getBoolean("is_active"),
        createdAt = getString("created_at")
    )

    // ===== KnowledgeCategory =====

    /** Insert or replace by categoryId; docCount and totalSize are left to [updateAllCategoryDocCounts]. */
    override fun saveKnowledgeCategory(category: KnowledgeCategory): Boolean {
        val now = now()
        return update(
            """INSERT INTO knowledge_categories (category_id, scope, name, summary, parent_id, created_at, updated_at)
               VALUES (?, ?, ?, ?, ?, ?, ?)
               ON DUPLICATE KEY UPDATE scope = VALUES(scope), name = VALUES(name), summary = VALUES(summary),
               parent_id = VALUES(parent_id), updated_at = VALUES(updated_at)""",
            category.categoryId, category.scope, category.name, category.summary, category.parentId, now, now
        ) > 0
    }

    override fun findKnowledgeCategory(id: String): KnowledgeCategory? =
        queryOne("$CATEGORY_SELECT WHERE c.category_id = ?", id) { it.toKnowledgeCategory() }

    /** Scope "global" also lists categories with a blank or "NONE" scope. */
    override fun listKnowledgeCategories(scope: String?): List<KnowledgeCategory> =
        query(
            "$CATEGORY_SELECT WHERE (? IS NULL OR ${SCOPE_MATCH.replace("scope", "c.scope")}) ORDER BY c.name",
            scope, scope, scope
        ) { it.toKnowledgeCategory() }

    /** The description is the category's summary. */
    override fun updateKnowledgeCategory(id: String, name: String?, description: String?): Boolean =
        updateFields(
            "knowledge_categories", "category_id", id,
            "name" to name,
            "summary" to description,
            "updated_at" to now()
        )

    /** Documents of a deleted category become uncategorized. */
    override fun deleteKnowledgeCategory(id: String): Boolean =
        withConnection { conn ->
            inTransaction(conn) {
                conn.update("UPDATE knowledge_documents SET category_id = NULL WHERE category_id = ?", id)
                conn.update("DELETE FROM knowledge_categories WHERE category_id = ?", id) > 0
            }
        }

    override fun countKnowledgeCategories(): Int =
        withConnection { it.count("SELECT COUNT(*) FROM knowledge_categories") }

    private fun ResultSet.toKnowledgeCategory() = KnowledgeCategory(
        categoryId = getString("category_id"),
        scope = getString("scope"),
        name = getString("name"),
        summary = getString("summary") ?: "",
        parentId = getString("parent_id"),
        docCount = getInt("doc_count"),
        totalSize = getLong("total_size"),
        createdAt = getString("created_at"),
        updatedAt = getString("updated_at")
    )

    // ===== KnowledgeStore (DocumentIndexer) =====

    override fun findDocument(documentId: String): KnowledgeDocument? = findKnowledgeDocument(documentId)

    override fun listDocuments(scope: String?): List<KnowledgeDocument> = listKnowledgeDocuments(scope)

    /**
     * Writes the indexing result as given (a null clears the field). Indexing is not an edit of the
     * document, so updated_at — and with it the listing order — stays.
     */
    override fun updateDocumentIndexInfo(
        documentId: String,
        categoryId: String?,
        summary: String?,
        contentSize: Int,
        tags: String?
    ): Boolean = update(
        "UPDATE knowledge_documents SET category_id = ?, summary = ?, content_size = ?, tags = ? WHERE document_id = ?",
        categoryId, summary, contentSize, tags, documentId
    ) > 0

    /** Stores each category's document count and total content size (characters). */
    override fun updateAllCategoryDocCounts() {
        update(
            """UPDATE knowledge_categories c SET
               doc_count = (SELECT COUNT(*) FROM knowledge_documents d WHERE d.category_id = c.category_id),
               total_size = (SELECT COALESCE(SUM(d.content_size), 0) FROM knowledge_documents d WHERE d.category_id = c.category_id)"""
        )
    }

    override fun listCategories(): List<KnowledgeCategory> = listKnowledgeCategories()

    override fun findCategory(categoryId: String): KnowledgeCategory? = findKnowledgeCategory(categoryId)

    override fun createCategory(category: KnowledgeCategory): Boolean = saveKnowledgeCategory(category)

    // ===== JDBC helpers =====

    private inline fun <T> withConnection(block: (Connection) -> T): T {
        val conn = provider.getConnection(null)
        try {
            return block(conn)
        } finally {
            provider.releaseConnection(conn)
        }
    }

    /** Runs [block] in one transaction; on failure it is rolled back and the error rethrown. */
    private inline fun <T> inTransaction(conn: Connection, block: () -> T): T {
        val autoCommit = conn.autoCommit
        conn.autoCommit = false
        try {
            val result = block()
            conn.commit()
            return result
        } catch (e: Exception) {
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = autoCommit
        }
    }

    /** Binds every value as a JDBC parameter, in order; null becomes SQL NULL. */
    private fun PreparedStatement.bind(params: Array<out Any?>) {
        params.forEachIndexed { i, value ->
            val index = i + 1
            when (value) {
                null -> setNull(index, Types.NULL)
                is String -> setString(index, value)
                is Long -> setLong(index, value)
                is Int -> setInt(index, value)
                is Boolean -> setBoolean(index, value)
                is Double -> setDouble(index, value)
                is Float -> setDouble(index, value.toDouble())
                is Enum<*> -> setString(index, value.name)
                else -> setObject(index, value)
            }
        }
    }

    private fun Connection.update(sql: String, vararg params: Any?): Int =
        prepareStatement(sql).use { ps ->
            ps.bind(params)
            ps.executeUpdate()
        }

    /** Inserts one row and returns its AUTO_INCREMENT id. */
    private fun Connection.insert(sql: String, vararg params: Any?): Long =
        prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { ps ->
            ps.bind(params)
            ps.executeUpdate()
            ps.generatedKeys.use { keys ->
                if (keys.next()) keys.getLong(1) else error("No generated key for: $sql")
            }
        }

    private fun Connection.count(sql: String, vararg params: Any?): Int =
        prepareStatement(sql).use { ps ->
            ps.bind(params)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }

    private fun update(sql: String, vararg params: Any?): Int =
        withConnection { it.update(sql, *params) }

    private fun <T> query(sql: String, vararg params: Any?, map: (ResultSet) -> T): List<T> =
        withConnection { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.bind(params)
                ps.executeQuery().use { rs ->
                    val result = mutableListOf<T>()
                    while (rs.next()) result += map(rs)
                    result
                }
            }
        }

    private fun <T> queryOne(sql: String, vararg params: Any?, map: (ResultSet) -> T): T? =
        query(sql, *params, map = map).firstOrNull()

    /**
     * UPDATE of the non-null fields only (null = no change). The column names are this class's
     * constants; the values go in as parameters. With nothing to change, it reports whether the
     * row exists. `updated_at` alone is not a change.
     */
    private fun updateFields(table: String, idColumn: String, id: Any, vararg fields: Pair<String, Any?>): Boolean {
        val set = fields.filter { it.second != null }
        if (set.none { it.first != "updated_at" }) {
            return withConnection { it.count("SELECT COUNT(*) FROM $table WHERE $idColumn = ?", id) } > 0
        }
        val sql = "UPDATE $table SET ${set.joinToString(", ") { "${it.first} = ?" }} WHERE $idColumn = ?"
        return update(sql, *(set.map { it.second } + id).toTypedArray()) > 0
    }

    /** INSERT … ON DUPLICATE KEY UPDATE of every given column; the first pair is the key. */
    private fun upsert(table: String, vararg columns: Pair<String, Any?>): Boolean {
        val names = columns.map { it.first }
        val sql = "INSERT INTO $table (${names.joinToString(", ")}) VALUES (${names.joinToString(", ") { "?" }})" +
            " ON DUPLICATE KEY UPDATE " + names.drop(1).joinToString(", ") { "$it = VALUES($it)" }
        return update(sql, *columns.map { it.second }.toTypedArray()) > 0
    }

    private fun ResultSet.longOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }
    private fun ResultSet.intOrNull(column: String): Int? = getInt(column).takeUnless { wasNull() }
    private fun ResultSet.doubleOrNull(column: String): Double? = getDouble(column).takeUnless { wasNull() }

    /** Lower-cased LIKE pattern for a substring, with %, _ and \ escaped. */
    private fun likePattern(text: String): String =
        "%" + text.lowercase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

    /** Fixed-width ISO-8601 UTC time, so that the stored strings sort in time order. */
    private fun now(): String = TIMESTAMP_FORMAT.format(Instant.now())

    companion object {
        private const val API_KEY_PREFIX = "stx_"
        private const val KEY_PROJECT_CREATION_MODE = "project_creation_mode"
        private const val RECENT_MEMORY_LIMIT = 20
        private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** Matches a scope parameter (bound twice); "global" also takes blank and "NONE" scopes. */
        private const val SCOPE_MATCH = "(scope = ? OR (? = 'global' AND scope IN ('', 'NONE')))"
        private const val DOC_ORDER = "priority DESC, updated_at DESC, document_id"
        private const val DOC_META_COLUMNS = "document_id, scope, title, note, NULL AS content, content_hash, " +
            "category_id, summary, tags, content_size, chunk_count, published_at, created_at, updated_at"

        /** Categories with their stored document count and total content size. */
        private const val CATEGORY_SELECT = "SELECT c.* FROM knowledge_categories c"
    }
}
