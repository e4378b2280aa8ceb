/*
 * Encrypts a UTF-8 string under an RSA public key parsed from PEM text, using Bouncy Castle with
 * OAEP-SHA256 padding.
 */
package app.crypto2

import java.io.StringReader
import java.security.PublicKey
import javax.crypto.Cipher
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo

class RsaPemEncryptor {

    fun encrypt(pemKey: String, data: String): ByteArray {

        println(pemKey)
        val reader = PEMParser(StringReader(pemKey))
        // Throws if the text holds no SubjectPublicKeyInfo.
        val spki = reader.readObject() as SubjectPublicKeyInfo

        val converter = JcaPEMKeyConverter()
        val publicKey: PublicKey = converter.getPublicKey(spki)

        // The "BC" provider must already be registered, or this throws.
        val cipher = Cipher.getInstance("RSA/None/OAEPWithSHA256AndMGF1Padding", "BC")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        val dataBytes = data.encodeToByteArray()

        // OAEP-SHA256 caps input at key bytes minus 66, so a 2048-bit key takes at most 190 bytes.
        return cipher.doFinal(dataBytes)
    }


}
