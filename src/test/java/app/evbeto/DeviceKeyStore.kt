/*
 * Stands in for the Android key store in the JVM. The provider registers a KeyStore named
 * AndroidKeyStore and an AES KeyGenerator, and both share the companion's keys map. A key
 * generated with a KeyGenParameterSpec is stored under that spec's keystoreAlias, where
 * KeyStore.getKey(alias) then finds it. Keys live only in memory: load and store do nothing, and
 * the map is static, so it outlives every instance.
 */
package app.evbeto

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The device's key store: a JCA provider named AndroidKeyStore holding AES keys made from a KeyGenParameterSpec. */
class DeviceKeyStore : Provider("AndroidKeyStore", "1", "test device key store") {
    /**
     * Exposes the shared map through the KeyStore API. It holds key entries only, never
     * certificates.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * There are no certificates or dates, so these lookups return null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The cast makes storing a non-secret key throw ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key as SecretKey }
        /**
         * The other entry kinds are rejected with IllegalStateException.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = error("unsupported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = error("unsupported")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) {}
    }
    /**
     * Only the spec form of init records anything; the size and random forms are ignored.
     */
    class Aes : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(size: Int, random: SecureRandom?) {}
        /**
         * The cast means any spec other than KeyGenParameterSpec throws ClassCastException.
         */
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) { alias = (spec as KeyGenParameterSpec).keystoreAlias }
        /**
         * Makes 32 random bytes (an AES-256 key) and stores them under the alias, replacing any
         * earlier key with that alias.
         */
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
    /**
     * JCA creates these classes by name through their no-argument constructors.
     */
    init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Aes::class.java.name) }
    /**
     * A single map shared by all Store and Aes instances for the life of the JVM.
     */
    companion object { val keys = HashMap<String, SecretKey>() }
}
