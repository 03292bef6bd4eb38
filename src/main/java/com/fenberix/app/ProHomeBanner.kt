/*
 * Home-screen banner states: hidden, free, or trial with remaining days.
 */
package com.fenberix.app

sealed class ProHomeBanner {
    data object Hidden : ProHomeBanner()
    data object Free : ProHomeBanner()
    data class Trial(val daysRemaining: Int) : ProHomeBanner()
}
