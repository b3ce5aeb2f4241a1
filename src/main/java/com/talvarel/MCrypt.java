package com.talvarel;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the API's request parameters with AES/CBC/PKCS5Padding. The result is lowercase hex,
 * so it fits a URL path segment.
 */
public class MCrypt
{
    public static final String iv = "IV_PLACEHOLDER16";
    public static final String secretKey = "KEY_PLACEHOLDER1";

    public String encrypt(String text) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
        StringBuilder hex = new StringBuilder();
        for( byte b : cipher.doFinal(text.getBytes("UTF-8")) )
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
