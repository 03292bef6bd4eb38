/*
 * Holds one Base64 string constant for Play purchase use.
 */
package com.fenberix.app

internal object PlayPurchaseKey {
    const val BASE64 = "YOUR_PLAY_LICENSE_PUBLIC_KEY"
}
