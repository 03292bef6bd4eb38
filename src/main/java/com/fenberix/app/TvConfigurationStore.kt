package com.fenberix.app

import android.content.Context

/**
 * The encrypted file behind TvProviderStorage ("tv-config.enc", which AppBackup and TransferImport
 * write) and behind the phone stores that keep their part of a TvConfiguration in a file of their
 * own, such as IpCameraStore's "ip-cameras.enc". The plaintext is TvConfiguration.encode().
 */
class TvConfigurationStore(
    context: Context,
    storageName: String = "tv-config.enc",
) {
    private val file = EncryptedStoreFile(
        context,
        storageName,
        "com.fenberix.app.TvConfiguration.v1",
        "Fenberix TV configuration v1".toByteArray(),
        TvConfiguration.MAX_BYTES,
    )

    /**
     * Null when nothing is stored; an unreadable file throws IOException.
     */
    fun load(): TvConfiguration? = synchronized(ConfigurationAccess.monitor) {
        file.read(TvConfiguration::decode)
    }

    /**
     * The configuration is decoded once before it is written, so a configuration that load()
     * would reject throws here and the stored file stays as it was.
     */
    fun save(configuration: TvConfiguration) = synchronized(ConfigurationAccess.monitor) {
        val plain = configuration.encode()
        try {
            TvConfiguration.decode(plain)
        } catch (error: Exception) {
            plain.fill(0)
            throw error
        }
        file.write(plain)
    }

    /**
     * With nothing stored, the change starts from an empty configuration.
     */
    fun update(change: (TvConfiguration) -> TvConfiguration) = synchronized(ConfigurationAccess.monitor) {
        save(change(load() ?: TvConfiguration(emptyList(), emptyList(), null, emptyList(), emptySet())))
    }
}
