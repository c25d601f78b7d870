// Stand-in for the host platform's text encrypter.
package kd.bos.encrypt;

public interface Encrypter {

    String encrypt(String text);

    /** Throws when the text is no cipher text of this encrypter. */
    String decrypt(String text);
}
