package io.soltemex.server.config

/*
 * Edition helper functions.
 */
object Edition2 {

/**
 * Check if running Community Desktop edition.
 */
fun isCommunityDesktop(): Boolean =
    Edition.current == Edition.COMMUNITY_DESKTOP

/**
 * Check if running Community edition.
 */
fun isCommunityEdition(): Boolean =
    Edition.current == Edition.COMMUNITY_DESKTOP

/**
 * Check if running Pro Desktop edition.
 */
fun isProDesktop(): Boolean =
    Edition.current == Edition.PRO_DESKTOP

/**
 * Check if running any Desktop edition (Community Desktop or Pro Desktop).
 */
fun isDesktopEdition(): Boolean =
    Edition.current in listOf(Edition.COMMUNITY_DESKTOP, Edition.PRO_DESKTOP)

/**
 * Check if should register gateway routes.
 * Not registered for Desktop editions.
 */
fun shouldRegisterGatewayRoutes(): Boolean =
    !isDesktopEdition()

/**
 * Check if running Enterprise edition.
 */
fun isEnterprise(): Boolean =
    Edition.current == Edition.ENTERPRISE
}
