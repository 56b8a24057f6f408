package io.soltemex.platform.store

import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.MemberRole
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

/**
 * Platform Store Interface
 *
 * Repository interface for platform data (users, projects, API keys).
 */
interface PlatformStore {

    // ===== User =====

    /**
     * Create a new user
     */
    fun createUser(
        email: String,
        displayName: String,
        passwordHash: String,
        alias: String? = null,
        avatarEmoji: String? = null
    ): User

    /**
     * Find user by ID
     */
    fun findUser(id: Long): User?

    /**
     * Find user by username
     */
    fun findUserByName(name: String): User?

    /**
     * Update user fields (null = no change)
     */
    fun updateUser(
        id: Long,
        displayName: String? = null,
        alias: String? = null,
        avatarEmoji: String? = null,
        isAdmin: Boolean? = null,
        isActive: Boolean? = null,
        isLocked: Boolean? = null,
        locale: String? = null,
        canCreateProject: Boolean? = null
    ): Boolean

    /**
     * Set user password
     */
    fun setUserPassword(userId: Long, passwordHash: String): Boolean

    /**
     * List all users (for admin)
     */
    fun listUsers(): List<User>

    // ===== Project =====

    /**
     * Create a new project
     */
    fun createProject(name: String, description: String?, workspaceId: Long, defaultModel: String? = null): Project

    /**
     * Find project by ID
     */
    fun findProject(id: Long): Project?

    /**
     * Update project fields (null = no change)
     */
    fun updateProject(
        id: Long,
        name: String? = null,
        description: String? = null,
        path: String? = null
    ): Boolean

    /**
     * Delete a project together with its members, policy, memories and API keys
     */
    fun deleteProject(id: Long): Boolean

    /**
     * Check if user has access to project (owner or member)
     */
    fun hasProjectMember(projectId: Long, userId: Long): Boolean

    /**
     * List projects for a user (owner or member)
     */
    fun listUserProjects(userId: Long): List<Project>

    /**
     * Get project by ID
     */
    fun getProject(id: Long): Project

    // ===== ProjectMember =====

    /**
     * Add member to project
     */
    fun addProjectMember(projectId: Long, userId: Long, role: MemberRole): ProjectMember

    /**
     * Remove member from project
     */
    fun removeProjectMember(projectId: Long, userId: Long): Boolean

    /**
     * Update member role
     */
    fun updateProjectMemberRole(projectId: Long, userId: Long, role: MemberRole): Boolean

    /**
     * Find project member
     */
    fun findProjectMember(projectId: Long, userId: Long): ProjectMember?

    /**
     * List project members
     */
    fun listProjectMembers(projectId: Long): List<ProjectMember>

    /**
     * Delete project member
     */
    fun deleteProjectMember(projectId: Long, userId: Long): Boolean

    // ===== ApiKey =====

    /**
     * Create API key, returns the plain key together with its record
     */
    fun createApiKey(
        userId: Long,
        projectId: Long,
        label: String?,
        scope: String?,
        expiresAt: String? = null
    ): Pair<String, ApiKeyRecord>

    /**
     * Find API key by key value
     */
    fun findApiKey(key: String): ApiKeyRecord?

    /**
     * List API key records for a user
     */
    fun listApiKeys(userId: Long): List<ApiKeyRecord>

    /**
     * Revoke an API key
     */
    fun revokeApiKey(id: Long): Boolean

    // ===== ProjectPolicy =====

    /**
     * Get project policy
     */
    fun findProjectPolicy(projectId: Long): ProjectPolicy?

    /**
     * Save project policy
     */
    fun saveProjectPolicy(policy: ProjectPolicy): Boolean

    // ===== SystemSettings =====

    /**
     * Get system-wide settings
     */
    fun getSystemSettings(): SystemSettings

    /**
     * Save system-wide settings
     */
    fun saveSystemSettings(settings: SystemSettings): Boolean

    /**
     * Get a system setting value by key
     */
    fun getSystemSettingValue(key: String): String? = null

    // ===== SystemLlmConfig =====

    /** Get system LLM config */
    fun getSystemLlmConfig(): SystemLlmConfig?

    /** Save system LLM config */
    fun saveSystemLlmConfig(config: SystemLlmConfig): Boolean

    // ===== UserLlmConfig =====

    /** Find per-user LLM config */
    fun findUserLlmConfig(userId: Long): UserLlmConfig?

    /** Save per-user LLM config */
    fun saveUserLlmConfig(config: UserLlmConfig): Boolean

    /** Delete per-user LLM config */
    fun deleteUserLlmConfig(userId: Long): Boolean

    // ===== UserProviderKey =====

    /** List all API keys for a user */
    fun listUserProviderKeys(userId: Long): List<UserProviderKey>

    /** Find API key for a specific provider */
    fun findUserProviderKey(userId: Long, provider: String): UserProviderKey?

    /** Save a provider API key */
    fun saveUserProviderKey(key: UserProviderKey): Boolean

    /** Delete a provider API key */
    fun deleteUserProviderKey(userId: Long, provider: String): Boolean

    // ===== UserMemory =====

    /** Find user memory */
    fun findUserMemory(userId: Long, projectId: Long?): UserMemory?

    /** Update user memory */
    fun updateUserMemory(userId: Long, projectId: Long?, content: String): Boolean

    // ===== ProjectMemory =====

    /** Save a project memory entry */
    fun saveProjectMemory(memory: ProjectMemory): ProjectMemory

    /** Update a memory entry (null = no change for that field) */
    fun updateProjectMemory(id: Long, title: String? = null, content: String? = null, keywords: String? = null): Boolean

    /** Delete a memory entry */
    fun deleteProjectMemory(id: Long): Boolean

    /** Find a memory entry by ID */
    fun findProjectMemory(id: Long): ProjectMemory?

    /** List memories for a project (filtered by user + archived status) */
    fun listProjectMemories(projectId: Long, userId: Long, includeArchived: Boolean = true): List<ProjectMemory>

    /** Search memories by keyword */
    fun searchProjectMemories(projectId: Long, userId: Long, query: String): List<ProjectMemory>

    /** List recent unarchived memories */
    fun listRecentProjectMemories(projectId: Long, userId: Long): List<ProjectMemory>

    // ===== KnowledgeDocument =====

    /** Save a knowledge document */
    fun saveKnowledgeDocument(document: KnowledgeDocument): Boolean

    /** Find a knowledge document by ID */
    fun findKnowledgeDocument(id: String): KnowledgeDocument?

    /** List knowledge documents, optionally filtered by scope */
    fun listKnowledgeDocuments(scope: String? = null): List<KnowledgeDocument>

    /**
     * List knowledge documents without body.
     */
    fun listKnowledgeDocumentsMetadata(categoryId: String? = null): List<KnowledgeDocument>

    /** Update knowledge document title and/or note */
    fun updateKnowledgeDocument(id: String, title: String? = null, note: String? = null): Boolean

    /** Update knowledge document metadata including category, priority, and summary */
    fun updateKnowledgeDocumentDetails(
        id: String,
        title: String?,
        categoryId: String?,
        priority: Int?,
        summary: String?
    ): Boolean

    /** List documents by category */
    fun listKnowledgeDocumentsByCategory(categoryId: String): List<KnowledgeDocument>

    /** Search documents by metadata filters (AND), optionally narrowed to a category */
    fun searchKnowledgeDocuments(
        categoryId: String? = null,
        title: String? = null,
        author: String? = null,
        tag: String? = null,
        keyword: String? = null,
        limit: Int = 50,
        dateFrom: String? = null,
        dateTo: String? = null,
        scope: String? = null
    ): List<KnowledgeDocument>

    /** Delete a knowledge document */
    fun deleteKnowledgeDocument(id: String): Boolean

    /** Count knowledge documents, optionally filtered by category */
    fun countKnowledgeDocuments(categoryId: String? = null): Int

    /** Count all knowledge documents (across categories) */
    fun countAllKnowledgeDocuments(): Int

    // ===== SandboxMount =====

    /** List mounts for a user */
    fun listSandboxMounts(userId: Long): List<SandboxMount>

    /** Create a mount and return it */
    fun createSandboxMount(userId: Long, sourcePath: String, label: String? = null): SandboxMount

    /** Delete a mount by id */
    fun deleteSandboxMount(id: Long): Boolean

    /** Update mount fields (null = no change) */
    fun updateMount(id: Long, name: String? = null, path: String? = null, isActive: Boolean? = null): Boolean

    // ===== KnowledgeCategory =====

    /** Save a knowledge category */
    fun saveKnowledgeCategory(category: KnowledgeCategory): Boolean

    /** Find a knowledge category by ID */
    fun findKnowledgeCategory(id: String): KnowledgeCategory?

    /** List categories, optionally filtered by scope */
    fun listKnowledgeCategories(scope: String? = null): List<KnowledgeCategory>

    /** Update knowledge category name and/or description */
    fun updateKnowledgeCategory(id: String, name: String? = null, description: String? = null): Boolean

    /** Delete a category */
    fun deleteKnowledgeCategory(id: String): Boolean

    /** Count categories */
    fun countKnowledgeCategories(): Int
}
