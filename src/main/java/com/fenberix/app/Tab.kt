/*
 * A fixed set of tabs, each pairing a label with an icon drawable.
 */
package com.fenberix.app

/**
 * Labels are literal strings, not string resources.
 */
internal enum class Tab(val label: String, val iconRes: Int) {
    Home("Accueil", R.drawable.ic_home),
    Cameras("Cameras", R.drawable.ic_videocam),
    Grid("Grille", R.drawable.ic_grid),
    Events("Events", R.drawable.ic_image),
    Settings("Reglages", R.drawable.ic_settings),
}
