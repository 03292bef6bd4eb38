/*
 * Wraps an Android Context so demo runs keep their own storage: shared preference names get a demo
 * prefix, and files, caches, databases and extra directories resolve to a "demo-nvr" folder inside
 * the base context's folders. Each directory getter creates its folder when needed and throws
 * IllegalStateException if it cannot. The application, device-protected and configuration contexts
 * stay wrapped, so code that switches to them still uses the demo storage.
 */
package com.fenberix.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class DemoContext(base: Context) : ContextWrapper(base) {
    /**
     * Returning this keeps callers that switch to the application context inside the demo prefix
     * and folders.
     */
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        baseContext.getSharedPreferences("fenberix-demo.$name", mode)

    override fun deleteSharedPreferences(name: String): Boolean =
        baseContext.deleteSharedPreferences(if (name.startsWith("fenberix-demo.")) name else "fenberix-demo.$name")

    override fun getFilesDir() = directory(baseContext.filesDir)
    override fun getCacheDir() = directory(baseContext.cacheDir)
    override fun getNoBackupFilesDir() = directory(baseContext.noBackupFilesDir)
    override fun getCodeCacheDir() = directory(baseContext.codeCacheDir)
    /**
     * External storage is emulated under the demo files folder: type "Pictures" maps to
     * demo-nvr/external/Pictures, and a null type maps to the external folder itself.
     */
    override fun getExternalFilesDir(type: String?) = directory(filesDir, "external/${type.orEmpty()}")
    override fun getExternalFilesDirs(type: String?) = arrayOf(getExternalFilesDir(type))
    override fun getExternalCacheDir() = directory(cacheDir, "external")
    override fun getExternalCacheDirs() = arrayOf(externalCacheDir)
    override fun getDatabasePath(name: String): File {
        // Rejecting slashes keeps every database file directly inside the demo databases folder.
        require('/' !in name)
        return File(directory(filesDir, "databases"), name)
    }
    override fun getFileStreamPath(name: String): File {
        require('/' !in name)
        return File(filesDir, name)
    }
    override fun openFileInput(name: String) = FileInputStream(getFileStreamPath(name))
    override fun openFileOutput(name: String, mode: Int) =
        FileOutputStream(getFileStreamPath(name), mode and MODE_APPEND != 0)
    override fun deleteFile(name: String) = getFileStreamPath(name).delete()
    /**
     * File.list returns null on failure, so an empty array is returned instead.
     */
    override fun fileList(): Array<String> = filesDir.list() ?: emptyArray()
    override fun getDir(name: String, mode: Int): File {
        require('/' !in name)
        // The mode argument is ignored; the folder is named "app_" plus the name, under the demo
        // files folder.
        return directory(filesDir, "app_$name")
    }
    override fun createConfigurationContext(overrideConfiguration: Configuration): Context =
        DemoContext(baseContext.createConfigurationContext(overrideConfiguration))
    override fun createDeviceProtectedStorageContext(): Context = this

    private fun directory(parent: File, name: String = "demo-nvr"): File =
        File(parent, name).also { check(it.isDirectory || it.mkdirs()) }
}
