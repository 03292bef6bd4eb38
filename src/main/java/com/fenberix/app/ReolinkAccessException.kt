package com.fenberix.app

/** Reolink access rejection, optionally marked as expired. */
class ReolinkAccessException(
    status: Int,
    val expired: Boolean = false,
) : ProviderAccessException(status)
