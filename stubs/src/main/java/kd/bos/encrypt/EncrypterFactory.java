// Stand-in for the host platform's encrypter factory: AES with the JDK's crypto, Base64 cipher text, one key for
// the stand-in host.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "stand-in-host-16".getBytes(StandardCharsets.UTF_8), "AES");

    public static Encrypter getAesEncrypter() {
        return new Encrypter() {
            @Override
            public String encrypt(String text) {
                return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
            }

            @Override
            public String decrypt(String text) {
                return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
            }
        };
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
