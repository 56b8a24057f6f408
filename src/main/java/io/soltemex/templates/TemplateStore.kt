package io.soltemex.templates

import java.io.File
import java.time.Instant

import kotlinx.serialization.json.Json

/**
 * TemplateStore — 로컬 파일시스템 기반 빌딩 템플릿 카탈로그
 *
 * 디렉토리 구조:
 *   ${SOLTEMEX_TEMPLATE_DIR:-~/.soltemex/templates}/
 *     personal/<ownerId>/<plugin>/<name>.<ext>
 *     project/<projectId>/<plugin>/<name>.<ext>
 *     org/<plugin>/<name>.<ext>
 *
 * 각 파일 옆에 <name>.meta.json 으로 TemplateMetadata 영속화.
 *
 * ⚠️ `SOLTEMEX_TEMPLATE_DIR` 환경변수 override 는 **기본 인스턴스 빌드 시 한 번** 만 평가된다.
 *    프로세스 내에서 환경변수를 `setenv(3)` 로 런타임에 바꿔도 이미 생성된 기본 인스턴스는
 *    영향받지 않는다 — 테스트에서는 [setBaseDirOverride] 의 명시적 경로를 사용할 것.
 */
class TemplateStore(
    private val baseDir: File = File(
        System.getProperty("user.home"),
        ".soltemex/templates"
    )
) {
    /**
     * ignoreUnknownKeys lets metadata with extra fields still decode. encodeDefaults writes
     * default-valued fields explicitly.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    companion object {
        @Volatile
        private var instance: TemplateStore? = null

        /** 기본 인스턴스 (환경변수 / 사용자 홈 기반).
         *
         * ⚠️ 환경변수 `SOLTEMEX_TEMPLATE_DIR` / JVM 시스템 프로퍼티 `SOLTEMEX_TEMPLATE_DIR` 은
         *    이 메서드가 **처음** 호출될 때 한 번만 읽힌다. 같은 프로세스에서 환경변수를
         *    `setenv(3)` 로 런타임 재설정해도 이미 생성된 인스턴스는 영향받지 않는다.
         *    테스트에서는 대신 [setBaseDirOverride] 를 사용할 것.
         */
        fun currentInstance(): TemplateStore {
            // The instance is checked again under the lock so that two racing first calls build
            // only one store. The system property takes precedence over the environment variable.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val override = System.getProperty("SOLTEMEX_TEMPLATE_DIR")
                        ?: System.getenv("SOLTEMEX_TEMPLATE_DIR")
                    val base = if (override != null) File(override)
                    else File(System.getProperty("user.home"), ".soltemex/templates")
                    TemplateStore(base).also { it.ensureDirectories(); instance = it }
                }
            }
        }

        /** 기본 경로 재설정. */
        fun setBaseDirOverride(dir: File?) {
            synchronized(this) {
                // Passing null clears the instance, so the next currentInstance call reads the
                // property and environment again.
                instance = dir?.let { TemplateStore(it).also { x -> x.ensureDirectories() } }
            }
        }

        /** 기본 인스턴스 클리어. */
        fun resetInstance() {
            synchronized(this) { instance = null }
        }
    }

    /**
     * mkdirs returns false when a directory already exists; that result is ignored, so repeated
     * calls are harmless.
     */
    fun ensureDirectories() {
        baseDir.mkdirs()
        listOf("personal", "project", "org").forEach {
            File(baseDir, it).mkdirs()
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Import
    // ──────────────────────────────────────────────────────────────────

    /**
     * 외부 파일을 템플릿으로 등록한다.
     *
     * @param file 원본 파일
     * @param name 저장될 템플릿 이름 (extension 제외)
     * @param plugin 타깃 플러그인
     * @param visibility PERSONAL / PROJECT / ORG
     * @param ownerId 작성자 ID
     * @param projectId visibility=PROJECT 일 때 필수
     * @throws IllegalArgumentException 파일 없음/빈 파일, 파일 확장자 mismatch, plugin 미지원
     */
    fun importTemplate(
        file: File,
        name: String,
        plugin: String,
        visibility: Visibility,
        ownerId: String,
        projectId: String? = null,
        variables: List<String> = emptyList(),
        fillableCells: List<FillableCell> = emptyList(),
        description: String? = null
    ): TemplateMetadata {
        require(file.exists() && file.length() > 0) {
            "Source file does not exist or is empty: ${file.absolutePath}"
        }
        // Lowercasing lets ".XLSX" match. The plugin key itself must match exactly.
        val ext = file.extension.lowercase()
        val allowedExts = TemplateMetadata.EXT_FOR_PLUGIN[plugin]
            ?: throw IllegalArgumentException("Unknown plugin: $plugin")
        require(ext in allowedExts) {
            "File extension '.$ext' does not match plugin '$plugin' " +
                "(expected: ${allowedExts.joinToString("/", ".")})"
        }

        // File names use the trimmed name, so lookups and deletes must pass the trimmed form to
        // find it.
        val meta = TemplateMetadata(
            name = name.trim(),
            plugin = plugin,
            visibility = visibility,
            ownerId = ownerId,
            projectId = projectId,
            variables = variables.distinct(),
            fillableCells = fillableCells,
            description = description,
            createdAt = Instant.now().toString(),
            ext = ext
        )
        val dir = resolveDirectory(visibility, plugin, ownerId, projectId)
        dir.mkdirs()

        // 원본 복사
        val target = within(dir, File(dir, "${meta.name}.${meta.ext}"))
        val metaFile = within(dir, File(dir, "${meta.name}.meta.json"))
        // Re-importing the same name replaces both the file and its metadata, including createdAt.
        file.copyTo(target, overwrite = true)

        // 메타 저장
        metaFile.writeText(json.encodeToString(TemplateMetadata.serializer(), meta))

        return meta
    }

    // ──────────────────────────────────────────────────────────────────
    // Lookup
    // ──────────────────────────────────────────────────────────────────

    /**
     * 이름으로 템플릿 1건 검색.
     * visibility 미지정 시 personal → project → org 순으로 매칭.
     */
    fun findMetadata(
        name: String,
        plugin: String,
        ownerId: String,
        projectId: String? = null,
        preferredVisibility: Visibility? = null
    ): TemplateMetadata? {
        // An explicit visibility searches only that scope. PROJECT without a projectId throws in
        // resolveDirectory.
        val candidates = if (preferredVisibility != null) {
            listOf(preferredVisibility)
        } else {
            listOfNotNull(
                Visibility.PERSONAL,
                if (projectId != null) Visibility.PROJECT else null,
                Visibility.ORG
            )
        }
        for (vis in candidates) {
            val dir = resolveDirectory(vis, plugin, ownerId, projectId)
            val metaFile = within(dir, File(dir, "$name.meta.json"))
            // The first scope that has a meta file decides the result. If that file fails to
            // decode, the method returns null without trying lower scopes.
            if (metaFile.exists()) {
                return runCatching {
                    json.decodeFromString(TemplateMetadata.serializer(), metaFile.readText())
                }.getOrNull()
            }
        }
        return null
    }

    fun resolveFile(meta: TemplateMetadata): File {
        val dir = resolveDirectory(meta.visibility, meta.plugin, meta.ownerId, meta.projectId)
        return within(dir, File(dir, "${meta.name}.${meta.ext}"))
    }

    /**
     * 주어진 scope 에서 볼 수 있는 모든 템플릿 나열.
     */
    fun listTemplates(
        ownerId: String,
        projectId: String? = null,
        plugin: String? = null
    ): List<TemplateMetadata> {
        val results = mutableListOf<TemplateMetadata>()
        val seen = mutableSetOf<Triple<String, String, Visibility>>() // (name, plugin, vis)

        fun collect(dir: File) {
            if (!dir.exists()) return
            dir.walkTopDown()
                .filter { it.isFile && it.name.endsWith(".meta.json") }
                .forEach { metaFile ->
                    val m = runCatching {
                        json.decodeFromString(TemplateMetadata.serializer(), metaFile.readText())
                    }.getOrNull() ?: return@forEach
                    // Filtering uses the plugin recorded in metadata, not the directory the file
                    // sits in.
                    if (plugin != null && m.plugin != plugin) return@forEach
                    // Visibility is part of the key, so the same name in personal and org is
                    // listed twice. Only entries matching on all three fields collapse, and the
                    // first one walked is kept.
                    val key = Triple(m.name, m.plugin, m.visibility)
                    if (key !in seen) {
                        seen.add(key)
                        results.add(m)
                    }
                }
        }

        // personal → project → org 순으로 resolution priority
        val personalRoot = File(baseDir, "personal")
        // A traversing ownerId or projectId throws here instead of listing other directories.
        collect(within(personalRoot, File(personalRoot, ownerId)))
        if (projectId != null) {
            val projectRoot = File(baseDir, "project")
            collect(within(projectRoot, File(projectRoot, projectId)))
        }
        collect(File(baseDir, "org"))
        return results
    }

    fun deleteTemplate(
        name: String,
        plugin: String,
        visibility: Visibility,
        ownerId: String,
        projectId: String? = null
    ): Boolean {
        val dir = resolveDirectory(visibility, plugin, ownerId, projectId)
        val metaFile = within(dir, File(dir, "$name.meta.json"))
        if (!metaFile.exists()) return false
        val meta = runCatching {
            json.decodeFromString(TemplateMetadata.serializer(), metaFile.readText())
        }.getOrNull() ?: return false
        // personal 은 다른 사용자의 것을 건드리지 않도록 guard
        if (visibility == Visibility.PERSONAL && meta.ownerId != ownerId) return false
        // The data file path comes from the stored name and ext, not from the arguments.
        within(dir, File(dir, "${meta.name}.${meta.ext}")).delete()
        metaFile.delete()
        return true
    }

    // ──────────────────────────────────────────────────────────────────
    // Helpers
    // ──────────────────────────────────────────────────────────────────

    private fun resolveDirectory(
        visibility: Visibility,
        plugin: String,
        ownerId: String,
        projectId: String?
    ): File = when (visibility) {
        Visibility.PERSONAL -> {
            val root = File(baseDir, "personal")
            val ownerDir = within(root, File(root, ownerId))
            within(ownerDir, File(ownerDir, plugin))
        }
        Visibility.PROJECT -> {
            require(projectId != null) { "PROJECT visibility requires projectId" }
            val root = File(baseDir, "project")
            val projectDir = within(root, File(root, projectId))
            within(projectDir, File(projectDir, plugin))
        }
        Visibility.ORG -> {
            val root = File(baseDir, "org")
            within(root, File(root, plugin))
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symlinks, so names or ids such as
     * "../x" throw here. Path.startsWith compares whole segments, so "org2" does not count as
     * inside "org".
     */
    private fun within(parent: File, child: File): File {
        require(child.canonicalFile.toPath().startsWith(parent.canonicalFile.toPath())) {
            "Path is outside of template directory: ${child.path}"
        }
        return child
    }
}
