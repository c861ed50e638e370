package com.talvino.pwa.utils

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.annotation.RequiresApi
import java.security.Key
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec

/**
 * This class covers the AES/CBC/PKCS7 encryption algo
 */
@RequiresApi(Build.VERSION_CODES.M)
object CryptoUtils {
    private const val keyStoreName = "AndroidKeyStore"
    private const val keyName = "SCORESENSEPWA_BIOMETRICS_KEY"
    private const val algorithm = "AES"
    private const val blockMode = "CBC"
    private const val padding = "PKCS7Padding"
    /**
     * Resolves to "AES/CBC/PKCS7Padding"; encryption and decryption must use this same string or
     * the ciphertext will not decrypt.
     */
    private const val transformation = "$algorithm/$blockMode/$padding"


    /**
     * Creates a new AES key and stores it securely into the [keyStoreName]
     */
    fun createKey(): SecretKey {
        val keySpec = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(blockMode)
            .setEncryptionPaddings(padding)
            // The key can be used without the user authenticating first
            .setUserAuthenticationRequired(false)
            .build()
        // Generating through the AndroidKeyStore provider stores the key under keyName, so a
        // second call replaces the existing key.
        val keyGenerator = KeyGenerator.getInstance(algorithm, keyStoreName)
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    fun getEncryptionCipher(key: Key): Cipher {
        val cipher = Cipher.getInstance(transformation)
        // No IV is passed, so the cipher picks a random one; callers must save cipher.iv to
        // decrypt later.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher
    }

    fun getKey(): Key? {
        val keystore = KeyStore.getInstance(keyStoreName)
        // Before the keystore can be accessed, it must be loaded.
        keystore.load(null)
        // Returns null when createKey has not run yet; the null password is accepted for keystore
        // entries.
        return keystore.getKey(keyName, null)
    }

    fun getDecryptionCipher(key: Key, iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance(transformation)
        // The iv must be the one saved from the encryption cipher, or decryption fails or yields
        // garbage.
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return cipher
    }

    fun generateMD5Hash(value: String): String? {
        try {
            // Create MD5 Hash
            val digest = MessageDigest
                .getInstance("MD5")
            val messageDigest = digest.digest(value.toByteArray())
            // Create Hex String
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // The 0x100 bit keeps a leading zero, which substring then drops
                val h = Integer.toHexString(aMessageDigest.toInt() and 0xFF or 0x100)
                hexString.append(h.substring(1, 3))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
        }
        // Reached only when MD5 is unavailable.
        return null
    }

    /**
     * Salted PBKDF2 hash of a PIN, stored as "<salt>:<hash>", both Base64-encoded.
     */
    fun generatePinHash(pin: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * Checks a PIN against a stored hash; PIN hashes stored before salting are plain MD5.
     */
    fun pinHashMatches(pin: String, storedHash: String): Boolean {
        if (!storedHash.contains(":")) {
            return generateMD5Hash(pin) == storedHash
        }
        return generatePinHash(pin, Base64.decode(storedHash.substringBefore(":"), Base64.NO_WRAP)) == storedHash
    }

}
