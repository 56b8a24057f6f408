package io.soltemex.server.routes

/**
 * 정렬 키: path.
 */
internal val PathSortKey: (ApiCatalogEntry) -> Comparable<*> = { it.path }
