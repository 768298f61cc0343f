package com.thoughtworks.go.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the CI server's GoCipher. It decrypts what
 * "openssl enc -aes-256-cbc -pbkdf2 -pass file:config/cipher -base64 -A" writes: "Salted__", an
 * 8-byte salt and the cipher text, with key and IV derived by PBKDF2-HMAC-SHA256 (10000 rounds).
 */
public class GoCipher {
    private final CipherProvider cipherProvider;

    public GoCipher(CipherProvider cipherProvider) {
        this.cipherProvider = cipherProvider;
    }

    public String decrypt(String cipherText) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText.trim());
        if (!new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
            throw new IllegalArgumentException("Not a salted openssl cipher text");
        }
        PBEKeySpec spec = new PBEKeySpec(cipherProvider.getKey().toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 384);
        byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }
}
