package io.soltemex.server.routes

/**
 * 정렬 키: path.
 */
private val PathSortKey: (ApiCatalogEntry) -> Comparable<*> = { it.path }
