/*
 * Test access is always off here. enabled returns false, and setEnabled throws
 * IllegalStateException whatever arguments it gets.
 */
package com.fenberix.app

import android.content.Context
import android.util.AtomicFile
import java.io.File

object GithubTestProAccess {
    private fun marker(context: Context): AtomicFile =
        AtomicFile(File(context.noBackupFilesDir, "github-pro-test.enabled"))

    fun setEnabled(context: Context, enabled: Boolean) {
        error("Test access is unavailable in this build")
    }

    fun enabled(context: Context): Boolean = false
}
