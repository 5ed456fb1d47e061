// STAND-IN for the device's AndroidKeyStore, which Robolectric does not have: a software JCA
// provider named "AndroidKeyStore" with only what AnimeKeystore calls. Keys live for the process.
// A key pair's certificate is issued by this stand-in's own software attestation root, and the
// chain is the two. Android puts its keystore in place before the app starts, so the start and the
// tests call AlmacenClaves.instalar() before MainActivity is launched.
package anfitrion

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AlmacenClaves {
    private class Entrada(val clave: Key, val spec: KeyGenParameterSpec, val cadena: Array<Certificate>? = null)

    private val entradas = mutableMapOf<String, Entrada>()
    private var serie = 1L

    private val raiz: Pair<KeyPair, X509Certificate> by lazy {
        val par = parEc(null)
        par to certificado("CN=Software attestation root", par.public, "CN=Software attestation root", par.private, null)
    }

    fun instalar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(Proveedor())
    }

    class Proveedor : Provider("AndroidKeyStore", "1.0", "Software stand-in of the device keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
            put("KeyGenerator.AES", GeneradorAes::class.java.name)
            put("KeyPairGenerator.EC", GeneradorEc::class.java.name)
            put("KeyFactory.EC", FabricaEc::class.java.name)
        }
    }

    private fun parEc(spec: AlgorithmParameterSpec?): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { if (spec != null) initialize(spec) else initialize(256) }.generateKeyPair()

    private fun certificado(sujeto: String, publica: PublicKey, emisor: String, firmante: PrivateKey, reto: ByteArray?): X509Certificate {
        val ahora = Date()
        val b = JcaX509v3CertificateBuilder(X500Name(emisor), BigInteger.valueOf(serie++), ahora,
            Date(ahora.time + 3650L * 24 * 3600 * 1000), X500Name(sujeto), publica)
        // The attestation extension holds the challenge alone, not Android's whole key description.
        if (reto != null) b.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, DEROctetString(reto))
        return JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(firmante)))
    }

    /**
     * Unlike Android's keystore, which answers these calls, this stub throws
     * UnsupportedOperationException for aliases, size, creation date and entry-type queries.
     */
    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entradas[alias]?.clave
        override fun engineContainsAlias(alias: String) = alias in entradas
        override fun engineDeleteEntry(alias: String) { entradas.remove(alias) }
        override fun engineGetCertificate(alias: String): Certificate? = entradas[alias]?.cadena?.first()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entradas[alias]?.cadena
        override fun engineGetCreationDate(alias: String?): Date = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
        override fun engineSize(): Int = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String?): Boolean = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String?): Boolean = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate?): String = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            // The AES key bytes here are plain and exportable, whereas keys from Android's
            // keystore keep their material inside it and getEncoded returns null.
            val clave = SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entradas[spec.keystoreAlias] = Entrada(clave, spec)
            return clave
        }
    }

    class GeneradorEc : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun generateKeyPair(): KeyPair {
            val par = parEc(spec.algorithmParameterSpec)
            val (parRaiz, certRaiz) = raiz
            val cert = certificado("CN=Android Keystore Key", par.public, certRaiz.subjectX500Principal.name,
                parRaiz.private, spec.attestationChallenge)
            // The private key is likewise an ordinary software key with readable material, unlike
            // Android, where it stays inside the keystore.
            entradas[spec.keystoreAlias] = Entrada(par.private, spec, arrayOf(cert, certRaiz))
            return par
        }
    }

    class FabricaEc : KeyFactorySpi() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T {
            // The requested spec class is ignored and a KeyInfo is always returned, whereas
            // Android returns KeyInfo only when KeyInfo is the class asked for.
            val entrada = entradas.values.first { it.clave == key }
            val s = entrada.spec
            // Software: not inside secure hardware, security level software.
            return KeyInfo(s.keystoreAlias, false, KeyProperties.ORIGIN_GENERATED, (key as ECKey).params.order.bitLength(),
                null, null, null, s.purposes, s.encryptionPaddings, s.signaturePaddings, s.digests, s.blockModes,
                s.isUserAuthenticationRequired, 0, 0, false, false, false, false, false, false,
                KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT) as T
        }
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
    }
}
