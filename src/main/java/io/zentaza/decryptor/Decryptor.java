/*
 * Decodes a base64 blob laid out as a 16-byte IV, a 2-byte scrypt cost, a 2-byte length and the
 * ciphertext. It derives a 16-byte AES key from the secret and salt with scrypt (r=8, p=1),
 * decrypts in CBC mode without padding and returns the trailing bytes as a string.
 */
package io.zentaza.decryptor;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.generators.SCrypt;

public class Decryptor {

    static String decrypt(String base64Data, String secret, String salt) throws Exception {
        byte[] data = Base64.decode(base64Data, Base64.NO_WRAP);
        // IV:        BufferLength = 16
        byte[] initialVector = Arrays.copyOfRange(data, 0, 16);
        // cost:      BufferLength = 2
        byte[] costBytes = Arrays.copyOfRange(data, 16, 18);
        // ByteBuffer reads big-endian, so the bytes 0x01 0x00 give 256.
        short cost = bytesToShort(costBytes);
        // keySize:   BufferLength = 2
        byte[] keySizeBytes = Arrays.copyOfRange(data, 18, 20);
        short keySize = bytesToShort(keySizeBytes);
        // encrypted: rest of the buffer
        byte[] encrypted = Arrays.copyOfRange(data, 20, data.length);
        int decryptedLength = encrypted.length;

        try {
            byte[] deviceKey = SCrypt.generate(secret.getBytes("UTF8"), salt.getBytes("UTF8"), cost, 8, 1,16);
            SecretKey secretKey = new SecretKeySpec(deviceKey, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initialVector));

            byte[] decrypted = cipher.doFinal(encrypted);
            // Keeps only the final keySize bytes: with 32 decrypted bytes and keySize 20, bytes 12
            // to 31 remain.
            decrypted = Arrays.copyOfRange(decrypted, decryptedLength - keySize, decryptedLength);

            return new String(decrypted);
        } catch (Exception e) {
            // Any failure in derivation, decryption or trimming, such as a ciphertext length that
            // is not a multiple of 16, becomes one generic exception without its cause.
            throw new Exception("DecryptionFailed");
        }
    }

    private static short bytesToShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getShort();
    }
}
