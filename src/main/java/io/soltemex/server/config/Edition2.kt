package io.soltemex.server.config

/*
 * Edition helper functions.
 */

/**
 * Check if running Community Desktop edition.
 */
val isCommunityDesktop: Boolean
    get() = Edition.current == Edition.COMMUNITY_DESKTOP

/**
 * Check if running Community edition.
 */
val isCommunityEdition: Boolean
    get() = Edition.current == Edition.COMMUNITY_DESKTOP

/**
 * Check if running Pro Desktop edition.
 */
val isProDesktop: Boolean
    get() = Edition.current == Edition.PRO_DESKTOP

/**
 * Check if running any Desktop edition (Community Desktop or Pro Desktop).
 */
val isDesktopEdition: Boolean
    get() = Edition.current in listOf(Edition.COMMUNITY_DESKTOP, Edition.PRO_DESKTOP)

/**
 * Check if should register gateway routes.
 * Not registered for Desktop editions.
 */
val shouldRegisterGatewayRoutes: Boolean
    get() = !isDesktopEdition

/**
 * Check if running Enterprise edition.
 */
val isEnterprise: Boolean
    get() = Edition.current == Edition.ENTERPRISE
