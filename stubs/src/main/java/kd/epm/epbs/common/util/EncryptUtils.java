// Stand-in for the sibling library's encryption helper: AES through the host's encrypter (the JDK's crypto).
package kd.epm.epbs.common.util;

import kd.bos.encrypt.EncrypterFactory;

public final class EncryptUtils {

    private EncryptUtils() {
    }

    public static String aesEncrypt(String text) {
        return EncrypterFactory.getAesEncrypter().encrypt(text);
    }

    /** Throws when the text is no AES cipher text of this installation. */
    public static String aesDecrypt(String text) {
        return EncrypterFactory.getAesEncrypter().decrypt(text);
    }
}
