package unnamed;

import java.security.MessageDigest;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords the agent keeps in its files and receives in test arguments (AES, written
 * as hex). Text that is not such hex is taken as given in plain and returned unchanged.
 */
public class EgCrypt {

    private static SecretKeySpec key() throws Exception {
        byte[] k = MessageDigest.getInstance("MD5").digest("EgMainAgent".getBytes("UTF-8"));
        return new SecretKeySpec(k, "AES");
    }

    /**
     * b is kept for callers; every value is encrypted the same way.
     */
    public static String encrypt(String s, boolean b) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key());
            return HexFormat.of().formatHex(c.doFinal(s.getBytes("UTF-8")));
        } catch (Exception e) {
            return s;
        }
    }

    public static String decrypt(String s) {
        try {
            byte[] d = HexFormat.of().parseHex(s);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key());
            return new String(c.doFinal(d), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
