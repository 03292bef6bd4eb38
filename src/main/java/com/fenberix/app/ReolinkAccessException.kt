package com.fenberix.app

/** Reolink access rejection, optionally marked as expired. */
internal class ReolinkAccessException(
    status: Int,
    val expired: Boolean = false,
) : ProviderAccessException(status)
