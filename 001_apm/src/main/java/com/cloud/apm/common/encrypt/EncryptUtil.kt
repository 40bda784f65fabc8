/*
 * Provides stateless hashing helpers: an MD5 hex string, raw SHA-256 digests of bytes or UTF-8
 * text, and an HMAC-SHA256 tag. Each call gets a fresh MessageDigest or Mac, so no state is shared
 * between calls or threads.
 */
package com.cloud.apm.common.encrypt

import com.cloud.apm.common.log.CommonLog
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object EncryptUtil {
    private const val MD5_METHOD_TAG = "MD5"
    private const val SHA_256_METHOD_TAG = "SHA-256"
    private const val HMAC_SHA256_METHOD_TAG = "HmacSHA256"
    private const val MD5_METHOD_RADIX = 16
    private const val MD5_METHOD_LENGTH = 32
    private const val TAG = "EncryptUtil"

    fun md5(input: String): String {
        // Empty input is logged and yields an empty string instead of a digest, so callers must
        // treat an empty result as no hash.
        if (input.isEmpty()) {
            CommonLog.debug(TAG, "md5 input is invalid: $input")
            return ""
        }
        return try {
            val digest = MessageDigest.getInstance(MD5_METHOD_TAG)
            val hash = BigInteger(1, digest.digest(input.toByteArray())).toString(MD5_METHOD_RADIX)
            // Signum 1 makes the 16 digest bytes a positive number, but toString(16) drops leading
            // zeros. A digest starting with byte 0x0a prints 31 hex digits, and padding restores
            // the fixed 32.
            hash.padStart(length = MD5_METHOD_LENGTH, padChar = '0')
        } catch (e: Exception) {
            throw IllegalStateException("The MD5 algorithm is unavailable.", e)
        }
    }

    fun sha256(data: ByteArray): ByteArray {
        return try {
            val digest = MessageDigest.getInstance(SHA_256_METHOD_TAG)
            digest.update(data)
            digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("The SHA-256 algorithm is unavailable.", e)
        }
    }

    fun sha256(text: String): ByteArray {
        return try {
            // Text is encoded as UTF-8 before hashing.
            sha256(text.toByteArray(charset("UTF-8")))
        } catch (e: Exception) {
            throw IllegalStateException("The SHA-256 algorithm is unavailable.", e)
        }
    }

    fun hmac(key: ByteArray?, data: String): ByteArray {
        return try {
            val mac = Mac.getInstance(HMAC_SHA256_METHOD_TAG)
            val signingKey = SecretKeySpec(key, HMAC_SHA256_METHOD_TAG)
            mac.init(signingKey)
            mac.doFinal(data.toByteArray(charset("UTF-8")))
        } catch (e: Exception) {
            throw IllegalStateException("The HmacSHA256 algorithm is unavailable.")
        }
    }
}
