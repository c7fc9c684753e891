/*
 * Biometric sign-in for the Academy. enroll encrypts the server's device refresh token with an
 * AES key in the AndroidKeyStore that only a strong biometric can unlock, behind the framework's
 * BiometricPrompt; unlock decrypts it the same way. Only the ciphertext, its IV, the device
 * session id and the enrollment time are kept; enrollment lapses after 30 days.
 */
package app.evbeto

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AcademyBiometric {
    private const val KEY = "academy_biometric_refresh"
    private const val LIFETIME_MS = 30L * 24 * 60 * 60 * 1000

    private fun store(a: Context) = a.getSharedPreferences("academy_biometric", Context.MODE_PRIVATE)

    fun enrolled(a: Context): Boolean = store(a).getString("token", null) != null

    fun supported(a: Context): Boolean = android.os.Build.VERSION.SDK_INT >= 30 &&
        a.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** The server's device session id of the enrollment, "" when none. */
    fun deviceId(a: Context): String = store(a).getString("device_id", "").orEmpty()

    fun forget(a: Context) {
        store(a).edit().clear().apply()
        runCatching { keyStore().deleteEntry(KEY) }
    }

    fun enroll(a: Activity, refreshToken: String, deviceId: String, onDone: () -> Unit, onCancel: () -> Unit) {
        val cipher = try {
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, newKey()) }
        } catch (e: Exception) {
            onCancel(); return
        }
        prompt(a, "Enable Biometric Sign-In", cipher, { ready ->
            val sealed = ready.doFinal(refreshToken.toByteArray(Charsets.UTF_8))
            store(a).edit()
                .putString("token", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(ready.iv, Base64.NO_WRAP))
                .putString("device_id", deviceId)
                .putLong("enrolled_at", System.currentTimeMillis())
                .apply()
            onDone()
        }, { onCancel() })
    }

    fun unlock(a: Activity, onToken: (String) -> Unit, onError: (String) -> Unit) {
        val saved = store(a)
        if (System.currentTimeMillis() - saved.getLong("enrolled_at", 0) > LIFETIME_MS) {
            forget(a)
            onError("Biometric access expired. Sign in with your password."); return
        }
        val cipher = try {
            val key = keyStore().getKey(KEY, null) as SecretKey
            val iv = Base64.decode(saved.getString("iv", ""), Base64.NO_WRAP)
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        } catch (e: Exception) {
            // A new fingerprint or a removed screen lock invalidates the key; the enrollment is then useless.
            forget(a)
            onError("Biometric sign-in is no longer available on this device. Sign in with your password."); return
        }
        prompt(a, "Unlock Hifz Academy", cipher, { ready ->
            val sealed = Base64.decode(saved.getString("token", ""), Base64.NO_WRAP)
            onToken(String(ready.doFinal(sealed), Charsets.UTF_8))
        }, onError)
    }

    private fun prompt(a: Activity, title: String, cipher: Cipher, onCipher: (Cipher) -> Unit, onError: (String) -> Unit) {
        val prompt = BiometricPrompt.Builder(a)
            .setTitle(title)
            .setSubtitle("Confirm your fingerprint or face")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton("Use Password", a.mainExecutor) { _, _ -> onError("Biometric sign-in canceled.") }
            .build()
        prompt.authenticate(BiometricPrompt.CryptoObject(cipher), CancellationSignal(), a.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val ready = result.cryptoObject?.cipher ?: cipher
                    try { onCipher(ready) } catch (e: Exception) { onError("Biometric credential could not be read.") }
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errString.toString())
            })
    }

    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun newKey(): SecretKey {
        keyStore().deleteEntry(KEY)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                .setInvalidatedByBiometricEnrollment(true)
                .build()
        )
        return generator.generateKey()
    }
}
