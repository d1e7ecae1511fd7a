/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. Each call builds a
 * fresh Cipher from the caller's key and IV, so the class keeps no state, and a ciphertext
 * decrypts only with the same key and IV that produced it.
 */
package com.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

  /**
   * Output is the plaintext padded up to the next multiple of 16 bytes and always gains at least
   * one byte: 20 bytes become 32, and 16 become 32.
   */
  public static byte[] encrypt(byte[] iv, byte[] encryptionKey, byte[] plainText)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
    return cipher.doFinal(plainText);
  }

  public static byte[] decrypt(byte[] iv, byte[] encryptionKey, byte[] cipherText)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    IvParameterSpec ivSpec = new IvParameterSpec(iv);
    SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
    return cipher.doFinal(cipherText);
  }
}
