/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" so that code asking for that
 * KeyStore and for an AES KeyGenerator from it runs under Robolectric. Generator takes the alias
 * from the KeyGenParameterSpec given to init, and generateKey stores a random AES key under it in
 * the shared map. Store reads, lists and deletes entries in that same map. install has to run
 * before any lookup, as the tests do in @Before. Keys stay in memory only, since load and store do
 * nothing.
 */
package com.fenberix.app

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no "AndroidKeyStore" provider. This in-memory one, for tests only, keeps AES
 * keys made through KeyGenerator.getInstance("AES", "AndroidKeyStore") under their
 * KeyGenParameterSpec alias, so the stores' key handling runs unchanged.
 */
object TestAndroidKeyStore {
    /**
     * Store and Generator instances are built by the provider from class names alone, so they
     * reach their keys only through this shared, synchronized map.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /**
     * Providers are process-wide while Robolectric may load this class more than once, so the
     * provider is replaced by this copy's.
     */
    fun install() {
        // Security.addProvider ignores a provider whose name is already installed, so without this
        // removal an earlier copy would stay in place.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(Keys())
    }

    private class Keys : Provider("AndroidKeyStore", "1.0", "Test AndroidKeyStore") {
        init {
            // JCA creates these classes by reflection from their names, so they must stay public
            // with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only secret keys are kept; any other Key fails this cast.
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so a later insert cannot disturb it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * KeyStore.load(null) has to succeed before the store can be used, and nothing is read.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        /**
         * Init without a spec is refused, so each key gets an alias.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any other spec type, or null, fails this cast.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Makes a 256-bit key that replaces any key already under the alias; calling this before a
         * spec init fails at requireNotNull.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES").also { keys[requireNotNull(alias)] = it }
    }
}
