/*
 * Stateless static helper: each call derives the key again, encrypts the UTF-8 bytes of the text
 * and Base64-encodes the result.
 */
package analytics.internal;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app secret for the envelope header: AES with a key derived from the SDK's header
 * protocol version, Base64 without line breaks. Empty input, or a failure, gives "".
 */
public class Encryptor {
    private static final String KEY_SEED = "pro_ver:1.0.0";

    public static String encrypt(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 15 of the 32-byte digest make a 128-bit AES key; with no IV in this mode,
            // the same input always encrypts to the same text.
            SecretKeySpec key = new SecretKeySpec(digest, 0, 16, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Padding rounds up to whole 16-byte blocks: a 20-byte secret gives 32 bytes, which
            // Base64 turns into 44 characters.
            byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable e) {
            return "";
        }
    }
}
