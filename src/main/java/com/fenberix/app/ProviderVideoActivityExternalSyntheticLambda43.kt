/*
 * Function object that hands its request number, activity, file, length and modified time to
 * ProviderVideoActivity.saveStopped and returns its Boolean result.
 */
package com.fenberix.app

import java.io.File

class ProviderVideoActivityExternalSyntheticLambda43(
    val number: Int,
    val activity: ProviderVideoActivity,
    val file: File,
    val first: Long,
    val second: Long,
) : () -> Any? {
    override fun invoke(): Any? =
        ProviderVideoActivity.saveStopped(
            this.number,
            this.activity,
            this.file,
            this.first,
            this.second,
        )
}
