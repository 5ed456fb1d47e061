package my.km.apr.animeapr

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Claves en el AndroidKeyStore:
//  · ALIAS_ID = clave AES-256-GCM que cifra la identidad guardada en las preferencias.
//  · ALIAS    = clave de DISPOSITIVO ECDSA-P256 con challenge de Key Attestation.
// Se prueba StrongBox primero y, si falla, se genera sin él.
object AnimeKeystore {
    private const val PREFS = "animeapr_seguridad"
    private const val ALIAS_ID = "animeapr_identidad"
    private const val ALIAS = "animeapr_device"
    private const val CLAVE_ID = "identidad_cifrada"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    private fun b64(datos: ByteArray): String = Base64.encodeToString(datos, Base64.NO_WRAP)
    private fun b64d(texto: String): ByteArray = Base64.decode(texto, Base64.NO_WRAP)

    /** Clave AES del keystore para la identidad; la crea si no existe. */
    private fun claveAes(): SecretKey {
        // The key is created lazily on first use, so reading with no key yet creates one. Old
        // ciphertext then fails to decrypt, and leerIdentidad returns null.
        val store = ks()
        (store.getKey(ALIAS_ID, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                ALIAS_ID,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    private fun ks(): KeyStore {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE)
        store.load(null)
        return store
    }

    fun borrarClave() {
        val store = ks()
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS)
    }

    /** La clave pública (en Base64), o null. */
    fun clavePublica(): String? = try {
        ks().getCertificate(ALIAS)?.publicKey?.encoded?.let { b64(it) }
    } catch (_: Exception) {
        null
    }

    /** ¿La clave tiene una cadena de certificados de atestación? */
    fun estadoAtestacion(): Boolean = try {
        (ks().getCertificateChain(ALIAS)?.size ?: 0) > 1
    } catch (_: Exception) {
        false
    }

    private fun specGeneracionClave(challenge: ByteArray, strongBox: Boolean): KeyGenParameterSpec {
        val builder = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .setAttestationChallenge(challenge)
        // setIsStrongBoxBacked needs API 28, hence the second version check even when the caller
        // passes true.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        return builder.build()
    }

    private fun generarParClave(challenge: ByteArray, strongBox: Boolean) {
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        gen.initialize(specGeneracionClave(challenge, strongBox))
        gen.generateKeyPair()
    }

    // Regenera la clave de dispositivo ligada al nonce; devuelve la clave pública
    // en Base64, los certificados de la cadena de attestation y el nivel de seguridad.
    fun generarClave(ctx: Context, nonce: ByteArray): Map<String, Any> {
        val store = ks()
        // The old key is deleted first so the new one is bound to this nonce. If generation then
        // fails, no device key remains.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS)
        val strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        try {
            generarParClave(nonce, strongBox)
        } catch (e: Throwable) {
            // Only a StrongBox attempt gets a retry. A failure without StrongBox goes straight to
            // the caller.
            if (!strongBox) throw e
            generarParClave(nonce, false) // StrongBox falló: se reintenta sin él.
        }
        // Throws a NullPointerException if no entry exists under ALIAS after generation.
        val pub = store.getCertificate(ALIAS).publicKey.encoded
        val chain = store.getCertificateChain(ALIAS).map { b64(it.encoded) }
        return mapOf("public_key" to b64(pub), "chain" to chain, "nivel" to nivelSeguridad())
    }

    private fun guardarCifrado(ctx: Context, datos: ByteArray) {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, claveAes())
        val cifrado = c.doFinal(datos)
        // The IV is the one chosen by the keystore on init. It is stored as "iv.ciphertext", and
        // "." cannot appear in Base64 output.
        val iv = c.iv
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(CLAVE_ID, b64(iv) + "." + b64(cifrado)).apply()
    }

    /**
     * Firma [texto] con la clave de DISPOSITIVO del keystore:
     * SHA256withECDSA, devuelta en Base64.
     */
    fun firmar(texto: String): String {
        // Throws if generarClave has not created the device key yet.
        val priv = ks().getKey(ALIAS, null) as PrivateKey
        val firma = Signature.getInstance("SHA256withECDSA")
        firma.initSign(priv)
        firma.update(texto.toByteArray(Charsets.UTF_8))
        return b64(firma.sign())
    }

    /**
     * ¿Cómo vive la clave de dispositivo? "strongbox" · "tee" · "software" ·
     * "unattested" (sin clave aún).
     */
    fun nivelSeguridad(): String {
        val store = ks()
        val priv = try {
            store.getKey(ALIAS, null) as? PrivateKey
        } catch (e: Exception) {
            null
        } ?: return "unattested"
        return try {
            val info = KeyFactory.getInstance(priv.algorithm, ANDROID_KEYSTORE)
                .getKeySpec(priv, KeyInfo::class.java)
            when {
                // From R on, the reported security level decides. Below that,
                // isInsideSecureHardware cannot tell StrongBox from a TEE.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "tee"
                    else -> "software"
                }
                info.isInsideSecureHardware -> "tee"
                else -> "software"
            }
        } catch (e: Throwable) {
            "software"
        }
    }

    /**
     * Devuelve la identidad guardada o genera una nueva: SHA-256 de 32 bytes
     * aleatorios más 2 bytes de checksum, guardada cifrada.
     */
    fun generarIdentidad(ctx: Context): String {
        // If the stored value cannot be decrypted, a new identity is generated and overwrites it.
        leerIdentidad(ctx)?.let { return it }
        val semilla = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val h1 = MessageDigest.getInstance("SHA-256").digest(semilla)
        val h2 = MessageDigest.getInstance("SHA-256").digest(h1)
        // The result is 34 bytes: the 32-byte hash plus the first 2 bytes of its own SHA-256. That
        // gives 48 Base64 characters.
        val identidad = h1 + h2.copyOfRange(0, 2)
        guardarCifrado(ctx, identidad)
        return b64(identidad)
    }

    /** Lee la identidad cifrada, o null si no existe o no se puede descifrar. */
    fun leerIdentidad(ctx: Context): String? {
        val guardado = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLAVE_ID, null) ?: return null
        return try {
            val partes = guardado.split(".")
            // Anything that is not exactly "iv.ciphertext" counts as no identity.
            if (partes.size != 2) return null
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the tag produced on encryption, or doFinal throws
            // and null is returned.
            c.init(Cipher.DECRYPT_MODE, claveAes(), GCMParameterSpec(128, b64d(partes[0])))
            b64(c.doFinal(b64d(partes[1])))
        } catch (e: Exception) {
            null
        }
    }
}
