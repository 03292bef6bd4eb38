package com.fenberix.app

/** Known notice files are mapped to readable labels; unknown files map to null. */
fun licenseNoticeTitle(file:String) = when(file) {
    "android-distribution-index.txt" -> "Android · index"
    "android-runtime-notices.txt" -> "Android"
    "dhav-validator.txt" -> "DHAV validator · LGPL"
    "native-gif-1.2.29.txt" -> "GIF 1.2.29"
    "okhttp-4.12.0-psl.txt" -> "OkHttp 4.12.0 · Public Suffix List"
    "revenuecat-10.28.1.txt" -> "RevenueCat 10.28.1"
    else -> Regex("""google-embedded-notices-([1-9][0-9]*)\.txt""").matchEntire(file)
        ?.groupValues?.get(1)?.let { "Google · $it" }
}
