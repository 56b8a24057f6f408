package io.soltemex.server.routes

import io.soltemex.sandbox.SandboxInfo
import java.nio.file.Files
import java.nio.file.Path

/**
 * Sandbox file listing entries (FileListHandler, PairEntryMapper).
 */
internal object FileWalk {
    /**
     * 물리 경로를 세그먼트 기반 sandbox path로 변환.
     * 마운트 포인트 하위 경로는 "mounts/{name}/relative" 형태로 반환.
     */
    fun toFileEntry(mountRoot: Pair<String, Path>?, sandbox: SandboxInfo, path: Path): SandboxFileEntry {
        if (mountRoot != null) {
            // 마운트 포인트 또는 마운트 내부 → 세그먼트 기반 path
            val (mountPrefix, physicalRoot) = mountRoot
            // For prefix "mounts/docs", root /data/docs and path /data/docs/a/b.txt this gives
            // "mounts/docs/a/b.txt"; backslashes become slashes.
            val sandboxPath = "$mountPrefix/${physicalRoot.relativize(path)}".replace("\\", "/")
            val size = if (Files.isRegularFile(path)) Files.size(path) else 0L
            // A failed timestamp read gives an empty string instead of failing the whole listing.
            val modified = try { Files.getLastModifiedTime(path).toInstant().toString() } catch (_: Exception) { "" }
            return SandboxFileEntry(
                path.fileName.toString(),
                sandboxPath,
                size,
                formatFileSize(size),
                Files.isDirectory(path),
                modified
            )
        }
        return getFileEntry(sandbox.path, path)
    }
}
