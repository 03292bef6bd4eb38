/*
 * A data holder for three flags and a member list. Equality also compares each MemberRendering in
 * the list.
 */
package com.fenberix.app

data class Rendering(
    val stale: Boolean,
    val snapshot: Boolean,
    val allowed: Boolean,
    val members: List<MemberRendering>,
)
