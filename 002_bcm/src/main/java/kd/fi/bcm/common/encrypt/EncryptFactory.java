/*
 * Maps an encoder name to an Encrypt. Only "Encrypt_Five" is accepted, giving the MD5 digest of
 * the text's UTF-8 bytes as lowercase hex; any other name throws IllegalArgumentException.
 */
package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The encoders by name. "Encrypt_Five" is the MD5 digest in hex: a one-way key of fixed length.
 */
public class EncryptFactory {

    public static Encrypt getInstance(String type) {
        if ("Encrypt_Five".equals(type)) {
            return EncryptFactory::md5;
        }
        throw new IllegalArgumentException("unknown encrypt type: " + type);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte becomes two zero-padded hex digits, so the 16-byte digest always gives
                // 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
