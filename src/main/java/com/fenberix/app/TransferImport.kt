/*
 * Applies a received configuration transfer: appearance, camera catalog and TV configuration. Each
 * section present in the transfer either replaces the current one or is merged into it. The
 * current state is snapshotted before any write, so a failure can restore appearance and catalog
 * before rethrowing.
 */
package com.fenberix.app

import android.content.Context
import org.json.JSONException

internal object TransferImport {
    @Throws(JSONException::class)
    fun apply(context: Context, proposal: ConfigurationTransfer, replace: Boolean) {
        // Encoding then decoding works on a fresh copy of the proposal; decode may throw
        // JSONException.
        val transfer = ConfigurationTransfer.decode(proposal.encode())
        val currentConfig = TvConfiguration.fromPhone(context)
        val cameraCatalog = CameraCatalogStore(context)
        val currentCatalog = cameraCatalog.load()
        // Only stored appearance values, without defaults.
        val currentAppearance = TransferAppearance.read(context)
        val config = transfer.config?.let {
            if (replace) it else ConfigurationTransfer.mergeConfig(currentConfig, it)
        }
        val catalog = transfer.catalog?.let {
            if (replace) it else ConfigurationTransfer.mergeCatalog(currentCatalog, it)
        }

        // Writes run in this order; an exception from the config save comes after appearance and
        // catalog were already written, which the catch block then restores.
        try {
            transfer.appearance?.let { TransferAppearance.write(context, it, replace) }
            catalog?.let { cameraCatalog.update { _ -> it } }
            config?.let { TvConfigurationStore(context).save(it) }
        } catch (error: Exception) {
            // Restore the previous appearance and catalog before rethrowing
            runCatching { TransferAppearance.write(context, currentAppearance, true) }
            runCatching { cameraCatalog.update { currentCatalog } }
            throw error
        }
    }
}
