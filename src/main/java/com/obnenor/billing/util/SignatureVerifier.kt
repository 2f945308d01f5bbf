/*
 * Checks a purchase's signed data and signature against an RSA public key, decoding the key and
 * signature from Base64. Only verifyPurchase is reachable from outside, and it turns any failure
 * into false.
 */
package com.obnenor.billing.util

import android.text.TextUtils
import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/*
   Verifies signed purchase data against a base64-encoded RSA public key.
 */
internal object SignatureVerifier {

    private fun decodePublicKey(base64PublicKey: String): PublicKey {
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, or generatePublic
        // throws.
        val decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verifySignature(
            base64PublicKey: PublicKey,
            signedData: String,
            signature: String, signatureAlgorithm: String
    ): Boolean {
        val sig = Signature.getInstance(signatureAlgorithm)
        // initVerify must precede update. The data is hashed as its UTF-8 bytes with the given
        // algorithm.
        sig.initVerify(base64PublicKey)
        sig.update(signedData.toByteArray())
        return sig.verify(Base64.decode(signature, Base64.DEFAULT))
    }

    fun verifyPurchase(
            productId: String,
            base64PublicKey: String,
            signedData: String,
            signature: String,
            signatureAlgorithm: String
    ): Boolean {
        // A null or empty input skips verification entirely, and the result then depends only on
        // productId.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            // Static test product ids are accepted without a signature
            if(productId == "android.test.purchased" ||
                    productId == "android.test.canceled" ||
                    productId == "android.test.refunded" ||
                    productId == "android.test.item_unavailable") {
                return true
            }
            return false
        }
        return try {
            val key: PublicKey = decodePublicKey(base64PublicKey)
            verifySignature(key, signedData, signature, signatureAlgorithm)
        } catch (e: Exception) { false }
    }
}
