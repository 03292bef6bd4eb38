/*
 * Builds the edited connection: a non-blank draft token replaces the saved one, while a blank
 * token keeps the saved token only if the edited URLs give the same base URL and local URL.
 */
package com.fenberix.app

internal fun homeAssistantEditedConnection(
    draft: HomeAssistantConnectionDraft,
    saved: HomeAssistantConnection?,
    previousRoute: LocalServerRoute? = saved?.localRoute,
): HomeAssistantConnection {
    if (draft.token.isNotBlank()) {
        return draft.connection(emptyList(), previousRoute)
    }
    // A blank token needs a saved connection, or requireNotNull throws.
    val retainedToken = requireNotNull(saved).token
    val candidate = HomeAssistantConnectionDraft(
        draft.internalUrl,
        draft.externalUrl,
        retainedToken,
    ).connection(emptyList(), saved.localRoute)
    require(candidate.baseUrl == homeAssistantBaseUrl(saved.baseUrl))
    require(
        candidate.localRoute?.localUrl?.let(::homeAssistantBaseUrl) ==
            saved.localRoute?.localUrl?.let(::homeAssistantBaseUrl),
    )
    return candidate
}
