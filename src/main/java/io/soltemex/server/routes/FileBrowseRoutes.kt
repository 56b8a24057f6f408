/*
 * Serves an authenticated directory browser over the host filesystem and re-applies a user's
 * active sandbox mounts. The browse handler takes a query path, defaulting to the OS root, and
 * lists disk drives for a Windows root. It rejects missing or non-directory paths with a localized
 * error, and otherwise returns visible subdirectories with the parent and home paths. syncMounts
 * reads active mounts from the store, clears and re-registers them in PathResolver, then hands
 * their source paths to the sandbox manager.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.execution.PathResolver
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.BrowseResponse
import io.soltemex.server.registry.ServiceRegistry
import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path

object FileBrowseRoutes {
/**
 * Filesystem Browse + Mounts Routes
 *
 * Authenticated browse (ApiResponse<T>) — no /internal prefix.
 */

fun isKorean(call: ApplicationCall): Boolean = isKoreanRequest(call)

fun isKoreanRequest(call: ApplicationCall): Boolean {
  // Only the header's start is checked, so "ko-KR,en;q=0.8" gives true, "en,ko" gives false, and a
  // missing header gives false.
  return call.request.headers["Accept-Language"]?.startsWith("ko") == true
}

fun Route.registerRoutes() {
  // Authenticated browse (JWT or API key)
  route("/filesystem/browse") {
    // Either a JWT or an API key is enough; the first provider that succeeds authenticates the
    // call.
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
      get {
        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        val defaultRoot = if (isWindows) "C:\\" else "/"
        val homePath = System.getProperty("user.home") ?: defaultRoot
        val raw = call.request.queryParameters["path"] ?: defaultRoot

        // Windows root: list all disk drives
        if (isWindows && (raw == "/" || raw.isBlank())) {
          // Each drive root such as "C:\" serves as both name and path, with current set to
          // "drives" and no parent.
          val drives = File.listRoots().map { BrowseEntry(it.path, it.path, true) }
          return@get call.respond(ApiResponse.success(BrowseResponse("drives", null, drives, homePath)))
        }

        // Normalizing collapses "." and ".." segments, so "/home/a/../b" becomes "/home/b".
        val path = Path.of(raw).normalize()
        if (!Files.exists(path) || !Files.isDirectory(path)) {
          return@get call.respond(
            HttpStatusCode.BadRequest,
            ApiResponse.error<Unit>(
              ApiError(
                "NOT_DIRECTORY",
                if (isKoreanRequest(call)) "경로가 존재하지 않거나 디렉토리가 아닙니다" else "Path does not exist or is not a directory"
              )
            )
          )
        }

        // A Windows drive root has no parent, so "/" is returned to lead back to the drive list;
        // elsewhere the filesystem root gets null.
        val parent = path.parent?.toString() ?: if (isWindows) "/" else null
        // Visible subdirectories only, sorted, at most 200
        val entries = try {
          // Entries are sorted before the limit, so the first 200 in path order are kept. An
          // unreadable directory yields an empty list, while other I/O errors still propagate.
          Files.list(path).use { stream ->
            stream.filter { Files.isDirectory(it) && !Files.isHidden(it) }
              .sorted()
              .limit(200)
              .map { BrowseEntry(it.fileName.toString(), it.toString(), true) }
              .toList()
          }
        } catch (_: AccessDeniedException) {
          emptyList<BrowseEntry>()
        }

        call.respond(ApiResponse.success(BrowseResponse(path.toString(), parent, entries, homePath)))
      }
    }
  }

  // Mounts
  route("/mounts") {
    AuthRouteConfigurer.configure(this)
  }
}

// ===== Mount registration =====

/**
 * Re-applies the user's active mounts to PathResolver and SandboxManager.
 */
fun syncMounts(store: PlatformStore, principal: UserPrincipal) {
  val userId = principal.userId.toLong()

  val mounts = store.listSandboxMounts(userId)
    .filter { it.isActive }

  // Sync PathResolver
  PathResolver.clearMounts(principal.userId)
  // The mounts were cleared just above, so the user's set ends up as exactly the active mounts,
  // and deactivated or removed ones drop out.
  mounts.forEach {
    PathResolver.registerMount(principal.userId, it.mountId, it.sourcePath, it.label)
  }

  // Sync SandboxManager allowed paths
  val sm = ServiceRegistry.sandboxManager
  // Uses the same filtered list as the PathResolver step, so both receive the same active source
  // paths.
  sm.setAllowedPaths(principal.userId, mounts.map { it.sourcePath })
}
}
