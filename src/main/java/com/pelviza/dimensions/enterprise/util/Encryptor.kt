package com.pelviza.dimensions.enterprise.util

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An internal facade for using the javax encryption classes and methods.
 * The conversion from an initial value to a key or IV byte array is done via normalizeByteArraySize.
 */
open class Encryptor
{

    /**
     * Transforms a String into a Base 64 encoded encrypted set of bytes with key and iv.
     * @param message String to be encrypted that will be converted to bytes.
     * @param keyValue Byte array to store the key.
     * @param ivValue Byte array to store the iv. Also known as the nonce.
     * @return The Base 64 encoded encrypted bytes.
     */
    fun encrypt(message:String,keyValue: ByteArray,ivValue: ByteArray) : ByteArray {
        val cipher = initCipher(Cipher.ENCRYPT_MODE,keyValue,ivValue)
        val fin = cipher.doFinal(message.toByteArray())

        return base64Encode(fin);
    }


    /**
     * Similar to encrypt() but returns a base 64 UTF-8 String.
     * @param message The String to be encrypted.
     * @param keyValue Byte array to store the key.
     * @param ivValue Byte array to store the iv. Also known as the nonce.
     * @return The Base 64 encoded encrypted bytes as a String.
     */
    fun encryptUTF8String(message:String, keyValue: ByteArray, ivValue: ByteArray) : String {
        val fin = encrypt(message,keyValue,ivValue)
        return String(fin)
    }

    fun decrypt(encodedMessage:String, keyValue:ByteArray, ivValue:ByteArray): ByteArray {
        val decodeBytes = base64Decode(encodedMessage)
        val cipher = initCipher(Cipher.DECRYPT_MODE,keyValue,ivValue)
        return cipher.doFinal(decodeBytes)
    }

    fun decryptUTF8String(encodedMessage: String, keyValue: ByteArray, ivValue: ByteArray) : String {
        return String(decrypt(encodedMessage, keyValue, ivValue))
    }

    /**
     * Initializes the Cipher. If the key and IV sizes don't match the GCM constraints, throw exceptions.
     * @param cipherMode The encryption mode (ENCRYPT_MODE or DECRYPT_MODE)
     * @param keyValue Byte array to store the key.
     * @param ivValue Byte array to store the iv. Also known as the nonce.
     * @return The initialized Cipher
     */
    private fun initCipher(cipherMode: Int,keyValue: ByteArray,ivValue: ByteArray ) : Cipher {
        if(keyValue.size != 32)
            throw IllegalArgumentException(keySizeExceptionMessage)
        if(ivValue.size != 12)
            throw IllegalArgumentException(ivSizeExceptionMessage)
        val secretKey = SecretKeySpec(keyValue,"AES")
        val gcmSpec = GCMParameterSpec(128,ivValue)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(cipherMode,secretKey,gcmSpec)
        return cipher
    }

    /**
     * Converts an initial String value to a byte array of size byteSize.
     * If the byteSize is larger than the initial value String, then
     * pad it with repetitions of the initial value followed by string index values.
     * If byteSize is smaller than the initial value String, then cut off the rest of the initial value String.
     * @param initialValue Initial value in the form of a String used to create a byte array of size byteSize.
     * @param byteSize The size of the created byte array.
     * @return Returns a byte array of size byteSize with the initial value data as a byte array.
     */
    fun normalizeByteArraySize(initialValue:String, byteSize:Int): ByteArray {
        if(initialValue.length == 0)
            throw IllegalArgumentException(initialValueExceptionMessage)
        if(byteSize <= 0)
            throw IllegalArgumentException(byteSizeExceptionMessage)

        val newValue = StringBuilder(initialValue)

            if (initialValue.length < byteSize) {

                val remainder = byteSize % initialValue.length
                val wholeAmount = byteSize / initialValue.length

                for(i in 0 until wholeAmount)
                    newValue.append(initialValue)
                for (i in 0 until remainder)
                    newValue.append(initialValue.indexOf(i.toChar()))
            }


        val output = ByteArray(byteSize)

        val initValString = newValue.toString()
        initValString.toByteArray().copyInto(output, 0, 0, byteSize)
        return output
    }

    protected open fun base64Encode(message: ByteArray) : ByteArray {
        return Base64.encode(message,Base64.NO_WRAP);
    }
    protected open fun base64Decode(encodedMessage: String) : ByteArray? {
        return Base64.decode(encodedMessage.toByteArray(),Base64.DEFAULT)
    }


    companion object {
        const val keySizeExceptionMessage = "The key must be 32 bytes in length"
        const val ivSizeExceptionMessage = "The IV must be 12 bytes in length"
        const val byteSizeExceptionMessage = "byteSize cannot be less than or equal to 0"
        const val initialValueExceptionMessage = "initialValue cannot be a String of length 0"
    }
}
